/*
 * Maps rows of a JDBC ResultSet onto new bean instances. Callers first build a column-to-property
 * index array from the result set metadata with mapColumnsToBeanFieldsIndex, then pass that array
 * with each row to mapRow. mapRow reads each mapped column through processColumn and sets it on
 * the matching property. Properties marked as aggregates are filled recursively from columns whose
 * names start with the aggregate's prefix, and prefixes chain across nesting levels. Per-class
 * property wrappers are built once and kept in a shared, size-bounded cache that is guarded by its
 * own monitor.
 */
package com.obrifen.spring.jdbc.beanwrapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 字段关联Bean.
 *
 */
public final class RowProcessor {

	/**
	 * 当未找到对应的属性字段时.
	 */
	private static final int PROPERTY_NOT_FOUND = -1;

	/**
	 * Bean-class最大缓存数量.
	 */
	private static final int DEF_BEANCLASS_CACHE_LIMIT = 1000;

	/**
	 * Bean-class缓存.
	 */
	private static final LinkedHashMap<String,BeanClassWrapper> BEANCLASS_CACHE = new LinkedHashMap<String,BeanClassWrapper>(DEF_BEANCLASS_CACHE_LIMIT, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		@Override
		protected boolean removeEldestEntry(Map.Entry<String,BeanClassWrapper> eldest) {
			// The map is access-ordered (third constructor argument true), so the entry dropped
			// when a put takes the size to 1001 is the one least recently read or written.
			return size() > DEF_BEANCLASS_CACHE_LIMIT;
		}
	};

	/**
	 * 空字符串.
	 */
	private static final String EMPTY_STRING = "";

	/**
	 * 方法功能说明：获取指定类型的Bean-class封装.<br>
	 *
	 * @param beanClass
	 * @return
	 */
	public static <T> BeanClassWrapper<T> process(Class<T> beanClass) {
		String beanName = beanClass.getName();
		BeanClassWrapper<T> wrapper;
		// Every read takes the lock too, because a get on the access-ordered map reorders it.
		synchronized (BEANCLASS_CACHE) {
			wrapper = BEANCLASS_CACHE.get(beanName);
		}
		if (wrapper != null) {
			return wrapper;
		} else {
			// Looks the class up again under the lock because another thread may have inserted it
			// after the first lookup; without this recheck two wrappers could be built and one
			// would replace the other.
			synchronized (BEANCLASS_CACHE) {
				wrapper = BEANCLASS_CACHE.get(beanName);
				if (wrapper != null) {
					return wrapper;
				} else {
					wrapper = new BeanClassWrapper<T>(beanClass);
					BEANCLASS_CACHE.put(beanName, wrapper);
					return wrapper;
				}
			}
		}
	}

	/**
	 * 方法功能说明：行记录字段关联实例.<br>
	 *
	 * @param rs
	 * @param beanClass
	 * @param columnToFieldsMapping
	 * @return
	 */
	public static <T> T mapRow(ResultSet rs, Class<T> beanClass, int[] columnToFieldsMapping) throws SQLException {
		return mapRow(rs, beanClass, columnToFieldsMapping, null);
	}

	/**
	 * 方法功能说明：行记录字段关联实例.<br>
	 *
	 * @param rs
	 * @param beanClass
	 * @param columnToFieldsMapping
	 * @param cascadeAggregatePrefix
	 * @return
	 */
	static <T> T mapRow(ResultSet rs, Class<T> beanClass, int[] columnToFieldsMapping, String cascadeAggregatePrefix)
			throws SQLException {
		if (rs == null || beanClass == null || columnToFieldsMapping == null || columnToFieldsMapping.length == 0) {
			return null;
		}
		// Slot 0 never holds a real column, since JDBC columns start at 1, and the mapping
		// builders fill it with PROPERTY_NOT_FOUND, so scanning it is harmless. If nothing maps,
		// null is returned; for a nested aggregate this leaves the parent's field null rather than
		// holding an empty bean.
		boolean nonMapped = true;
		for (int i : columnToFieldsMapping) {
			if (i != PROPERTY_NOT_FOUND) {
				nonMapped = false;
				break;
			}
		}
		if (nonMapped) {
			return null;
		}
		try {
			BeanClassWrapper<T> beanWrapper = RowProcessor.process(beanClass);
			BeanClassWrapper.Property[] props = beanWrapper.getFieldProperties();
			T obj = beanWrapper.newBeanInstance();
			if (props == null || props.length == 0) {
				return obj;
			}
			int hasSetted = 0;
			BeanClassWrapper.Property fieldProp = null;
			// Last valid column index; each mapping array has one slot per column plus the unused
			// slot 0.
			final int cols = columnToFieldsMapping.length - 1;
			// [Step1].映射常规字段
			for (int i = 1; i <= cols; i++) {
				if (columnToFieldsMapping[i] == PROPERTY_NOT_FOUND) {
					continue;
				}
				fieldProp = props[columnToFieldsMapping[i]];
				fieldProp.setValue(obj, processColumn(rs, i, fieldProp.getType()));
				hasSetted++;
			}
			// Aggregates are looked at only when some column stayed unmapped. With 5 columns of
			// which 3 matched plain properties, hasSetted is 3 < 5 and Step 2 runs; with all 5
			// matched it is skipped.
			if (hasSetted < cols) {
				if (beanWrapper.hasAggregateFields()) {
					// [Step2].映射聚合字段
					ResultSetMetaData rsmd = rs.getMetaData();
					for (int j = 0, n = props.length;j < n; j++) {
						fieldProp = props[j];
						if (fieldProp.isAggregateType()) {
							int[] aggregateMappings = mapColumnsToAggregateFieldIndex(
									rsmd,
									fieldProp,
									cascadeAggregatePrefix);
							// The outer prefix and the field's own are passed on together as the
							// outer prefix for the next level. This lets nested aggregates match
							// columns such as "addr_city_name".
							Object aggregateFieldObj = mapRow(
									rs,
									fieldProp.getType(),
									aggregateMappings,
									(cascadeAggregatePrefix != null ? cascadeAggregatePrefix : EMPTY_STRING) + fieldProp.getAggregatePrefix());
							fieldProp.setValue(obj, aggregateFieldObj);
						}
					}
				}
			}
			return obj;
		} catch (Exception e) {
			// SQLExceptions pass through unchanged; any other exception raised while instantiating
			// or setting properties is wrapped with the target class name.
			throw e instanceof SQLException ? (SQLException) e : new SQLException("Cannot map the row to " + beanClass.getName(), e);
		}
	}

	/**
	 * 方法功能说明：字段-列映射关系集合.<br>
	 *
	 * @param rsmd
	 * @param beanClass
	 * @return
	 * @throws SQLException
	 */
	public static int[] mapColumnsToBeanFieldsIndex(ResultSetMetaData rsmd, Class<?> beanClass) throws SQLException {
		final int cols = rsmd.getColumnCount();
		final int[] mappings = new int[cols + 1];
		Arrays.fill(mappings, PROPERTY_NOT_FOUND);
		BeanClassWrapper<?> classWrapper = RowProcessor.process(beanClass);
		BeanClassWrapper.Property[] beanProps = classWrapper.getFieldProperties();
		// The column label is preferred so SQL aliases decide the match, with the raw column name
		// used when the label is null or empty. The first property whose match accepts the name
		// wins; e.g. columns (id, user_name) give {-1, k, m}, where k and m are the matching
		// property indexes, or -1 where no property matches.
		for (int i = 1; i <= cols; i++) {
			String colName = rsmd.getColumnLabel(i);
			if (null == colName || colName.length() == 0) {
				colName = rsmd.getColumnName(i);
			}
			for (int j = 0, n = beanProps.length; j < n; j++) {
				if (beanProps[j].match(colName)) {
					mappings[i] = j;
					break;
				}
			}
		}
		return mappings;
	}

	/**
	 * 方法功能说明：聚合字段对应的字段-列映射关系集合.<br>
	 *
	 * @param rsmd
	 * @param aggregateField
	 * @param cascadeAggregatePrefix
	 * @return
	 * @throws SQLException
	 */
	static int[] mapColumnsToAggregateFieldIndex(
			ResultSetMetaData rsmd,
			BeanClassWrapper.Property aggregateField,
			String cascadeAggregatePrefix)
		throws SQLException
	{
		final int cols = rsmd.getColumnCount();
		final int[] mappings = new int[cols + 1];
		Arrays.fill(mappings, PROPERTY_NOT_FOUND);
		BeanClassWrapper<?> typeClassWrapper = RowProcessor.process(aggregateField.getType());
		BeanClassWrapper.Property[] typeBeanProps = typeClassWrapper.getFieldProperties();
		// Joins the outer and own prefixes and lower-cases the result so the prefix test ignores
		// case. For example, outer "user_" plus own "addr_" gives "user_addr_", so column
		// "USER_ADDR_CITY" passes and "CITY" goes to the property match. An empty combined prefix
		// lets every column through.
		String aggregatePrefix = ((cascadeAggregatePrefix != null ? cascadeAggregatePrefix : EMPTY_STRING)
											+ aggregateField.getAggregatePrefix()).toLowerCase(Locale.ENGLISH);
		int prefixLen = aggregatePrefix.length();
		for (int i = 1; i <= cols; i++) {
			String colName = rsmd.getColumnLabel(i);
			if (null == colName || colName.length() == 0) {
				colName = rsmd.getColumnName(i);
			}
			if (colName.toLowerCase(Locale.ENGLISH).startsWith(aggregatePrefix)) {
				String noPrefixColname = colName.substring(prefixLen);
				for (int j = 0, n = typeBeanProps.length; j < n; j++) {
					if (typeBeanProps[j].match(noPrefixColname)) {
						mappings[i] = j;
						break;
					}
				}
			}
		}
		return mappings;
	}

	/**
	 * 方法功能说明：列数据转换.<br>
	 *
	 * @param rs
	 * @param index
	 * @param type
	 * @return
	 * @throws SQLException
	 */
	public static Object processColumn(ResultSet rs, int index, Class<?> type) throws SQLException {
		if (type.equals(Date.class)) {
			// Returns java.sql.Date, a subclass of java.util.Date, so the value can be assigned to
			// the property.
			return rs.getDate(index);
		} else if (type.equals(BigDecimal.class)) {
			return rs.getBigDecimal(index);
		} else if (type.equals(byte[].class)) {
			return rs.getBytes(index);
		} else if (type.equals(String.class) || type.equals(CharSequence.class)) {
			String value = rs.getString(index);
			// SQL NULL in a String or CharSequence property becomes an empty string, never null.
			return value != null ? value : EMPTY_STRING;
		} else if (type.equals(int.class) || type.equals(Integer.class)) {
			// The JDBC primitive getters return 0 or false for SQL NULL, so wrapper-typed
			// properties such as Integer get 0 rather than null.
			return new Integer(rs.getInt(index));
		} else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
			return new Boolean(rs.getBoolean(index));
		} else if (type.equals(long.class) || type.equals(Long.class)) {
			return new Long(rs.getLong(index));
		} else if (type.equals(double.class) || type.equals(Double.class)) {
			return new Double(rs.getDouble(index));
		} else if (type.equals(float.class) || type.equals(Float.class)) {
			return new Float(rs.getFloat(index));
		} else if (type.equals(short.class) || type.equals(Short.class)) {
			return new Short(rs.getShort(index));
		} else if (type.equals(byte.class) || type.equals(Byte.class)) {
			return new Byte(rs.getByte(index));
		} else if (type.equals(Timestamp.class)) {
			return rs.getTimestamp(index);
		} else {
			return rs.getObject(index);
		}
	}

	/**
	 * 方法功能说明：获取列值,所有字符类型如果为NULL,这都当成空字符串处理.<br>
	 *
	 * @param rs
	 * @param index
	 * @param rsmd
	 * @return
	 * @throws SQLException
	 */
	public static Object nullCheckColumnValue(ResultSet rs, int index, ResultSetMetaData rsmd) throws SQLException {
		Object value = rs.getObject(index);
		// Only the character column types listed below get the empty-string substitution; a NULL
		// in any other column type stays null.
		if (value == null) {
            int colType = rsmd.getColumnType(index);
            if ((Types.CHAR == colType)
            		|| (Types.VARCHAR == colType)
            		|| (Types.LONGVARCHAR == colType)
            		|| (Types.CLOB == colType)
            		|| (Types.NCHAR == colType)
            		|| (Types.NVARCHAR == colType)
            		|| (Types.LONGNVARCHAR == colType)
            		|| (Types.NCLOB == colType)) {
                value = EMPTY_STRING;
            }
		}
		return value;
	}

}
