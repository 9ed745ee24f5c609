/*
 * Static JDBC helpers. They test whether a type is scalar (used by the bean mapping) and bind
 * positional parameters to a PreparedStatement with a count check and typed nulls. They also test
 * strings for blankness and replace #{name} placeholders in SQL text with values from a map.
 */
package com.obrifen.spring.jdbc;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Utility class.
 */
public final class JdbcHelper {

	private static final String SQL_VAR_PREFIX = "#{";

	private static final String SQL_VAR_SUFFIX = "}";

	/**
	 * Built with only a prefix and suffix, Spring's helper leaves unresolvable placeholders in the
	 * text instead of failing.
	 */
	private static final PropertyPlaceholderHelper SQL_VARS_PARSER = new PropertyPlaceholderHelper(
			SQL_VAR_PREFIX, SQL_VAR_SUFFIX);

	private static final List<Class<?>> SCALAR_TYPES = new ArrayList<Class<?>>(
			30);

	static {
		SCALAR_TYPES.add(int.class);
		SCALAR_TYPES.add(Integer.class);

		SCALAR_TYPES.add(short.class);
		SCALAR_TYPES.add(Short.class);

		SCALAR_TYPES.add(byte.class);
		SCALAR_TYPES.add(Byte.class);

		SCALAR_TYPES.add(float.class);
		SCALAR_TYPES.add(Float.class);

		SCALAR_TYPES.add(double.class);
		SCALAR_TYPES.add(Double.class);

		SCALAR_TYPES.add(long.class);
		SCALAR_TYPES.add(Long.class);

		SCALAR_TYPES.add(boolean.class);
		SCALAR_TYPES.add(Boolean.class);

		SCALAR_TYPES.add(char.class);
		SCALAR_TYPES.add(Character.class);

		SCALAR_TYPES.add(String.class);
		SCALAR_TYPES.add(CharSequence.class);

		// Because Object is listed, fields declared as Object count as scalar.
		SCALAR_TYPES.add(Object.class);

		SCALAR_TYPES.add(Date.class);
		SCALAR_TYPES.add(java.sql.Date.class);
		SCALAR_TYPES.add(Timestamp.class);
		SCALAR_TYPES.add(Time.class);

		SCALAR_TYPES.add(BigDecimal.class);
		SCALAR_TYPES.add(BigInteger.class);
	}

	public static boolean isScalarType(Class<?> cls) {
		// contains compares classes exactly, so a subclass of a listed type, such as a subclass of
		// Date, is not scalar.
		return cls.isPrimitive() || SCALAR_TYPES.contains(cls);
	}

	/**
	 * fill the prepareStatement.
	 * 
	 * @param pstmt
	 * @param params
	 * @throws SQLException
	 */
	public static void fillPreparedStatement(PreparedStatement pstmt,
			Object... params) throws SQLException {
		ParameterMetaData pmd = null;

		try {
			// If the driver cannot supply metadata, pmd stays null. This skips both the count
			// check and the typed-null lookup.
			pmd = pstmt.getParameterMetaData();
		} catch (SQLException e) {
			// do nothing
		}

		if (pmd != null) {
			int stmtCount = pmd.getParameterCount();
			int paramsCount = params == null ? 0 : params.length;

			// Two "?" markers with one argument throw "expected 2, was given 1".
			if (stmtCount != paramsCount) {
				throw new SQLException("Wrong number of parameters: expected "
						+ stmtCount + ", was given " + paramsCount);
			}
		}

		// Returning here, after the check, lets a statement without markers accept null or empty
		// params.
		if (params == null || params.length == 0) {
			return;
		}

		for (int i = 0, len = params.length; i < len; i++) {
			if (params[i] != null) {
				// JDBC parameter indices start at 1.
				pstmt.setObject(i + 1, params[i]);
			} else {
				// default to VARCHAR when the parameter type is unknown
				int sqlType = Types.VARCHAR;
				if (pmd != null) {
					// JDBC 3.0 parameter metadata available
					try {
						// A null is bound with the declared parameter type when the driver reports
						// it, and with VARCHAR otherwise.
						sqlType = pmd.getParameterType(i + 1);
					} catch (SQLException e) {
						// Leave sqlType as VARCHAR.
					}
				}
				pstmt.setNull(i + 1, sqlType);
			}
		}
	}

	public static boolean isEmpty(String str) {
		// Whitespace-only strings count as empty.
		return str == null || str.length() == 0 || str.trim().length() == 0;
	}

	public static String replaceSQLVars(String sqlWithVars,
			final Map<String, Object> paramsMap) {
		// SQL without "#{", or an empty or null map, is returned unchanged.
		if (sqlWithVars == null || sqlWithVars.indexOf(SQL_VAR_PREFIX) == -1
				|| paramsMap == null || paramsMap.isEmpty()) {
			return sqlWithVars;
		}
		return SQL_VARS_PARSER.replacePlaceholders(sqlWithVars,
				new PropertyPlaceholderHelper.PlaceholderResolver() {
					@Override
					public String resolvePlaceholder(String paramString) {
						Object val = paramsMap.get(paramString);
						// A missing or null value leaves its #{name} in the text. With {table:
						// "users"}, "select * from #{table}" becomes "select * from users".
						return val != null ? String.valueOf(val) : null;
					}
				});
	}
}
