/*
 * Holds the JDBC SQL text, its positional values and the declared parameter names. The constructor
 * and setter turn null into empty, and the getters return copies of the stored arrays.
 */
package com.obrifen.spring.jdbc.sqlmap;

import java.util.Arrays;

/**
 * 一个查询参数可以明确执行的预编译SQL语句，及其参数值Object[]
 */
public final class PreparedSQL {

	private String pSql;
	private Object[] paramValues;
	private String[] namedNames;

	PreparedSQL(String sql, Object[] paramValues) {
		this.pSql = sql != null ? sql : "";
		this.paramValues = paramValues != null ? paramValues : new Object[0];
		this.namedNames = new String[0];
	}

	/**
	 * @return 预编译PreparedStatement的sql语句
	 */
	public String getPreparedStatementSQL() {
		return this.pSql;
	}

	/**
	 * @return 返回绑定PreparedStatement的参数值数组
	 */
	public Object[] getPreparedStatementParameterValues() {
		// The copy keeps caller edits out of the stored array; it is shallow, so the elements
		// themselves are shared.
		return Arrays.copyOf(paramValues, paramValues.length, Object[].class);
	}

	/**
	 * @return 返回命名参数名数组，其为名称可重复的有序列表
	 */
	public String[] getNamedParameterNames() {
		return Arrays.copyOf(namedNames, namedNames.length, String[].class);
	}

	/**
	 * A null argument keeps the empty default, so namedNames is never null.
	 */
	void setNamedParameterNames(String[] namedNames) {
		if (namedNames != null) {
			this.namedNames = namedNames;
		}
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(200);
		str.append("SQL: ").append(getPreparedStatementSQL())
				.append(" Params: ").append(Arrays.toString(getPreparedStatementParameterValues()))
				.append(" Names: ").append(Arrays.toString(getNamedParameterNames()));

		return str.toString();
	}

}
