package com.obrifen.spring.jdbc.sqlmap;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 动态命名SQL解析器：找出语句中的命名参数":name"与可选的动态块"[ ... ]"
 */
final class DynamicSQLParser {

	private DynamicSQLParser() {
	}

	/**
	 * Reads the statement once. "::" (a PostgreSQL cast) and text inside '...' stay plain; blocks
	 * may nest, and an unmatched "[" or "]" throws.
	 *
	 * @param sql 动态命名SQL语句
	 * @return 其命名参数与动态块
	 */
	static MappedSQL parseDynamicNamedSqlStatement(String sql) {
		List<String> names = new ArrayList<String>();
		List<DynamicHolder> holders = new ArrayList<DynamicHolder>();
		LinkedList<BracketsHolder> openBrackets = new LinkedList<BracketsHolder>();
		boolean inQuote = false;
		for (int i = 0, len = sql.length(); i < len; i++) {
			char c = sql.charAt(i);
			if (c == '\'') {
				inQuote = !inQuote;
			} else if (inQuote) {
				continue;
			} else if (c == ':') {
				if (i + 1 < len && sql.charAt(i + 1) == ':') {
					i++;
					continue;
				}
				int end = i + 1;
				while (end < len && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				if (end == i + 1) {
					continue;
				}
				ParameterHolder param = new ParameterHolder(sql.substring(i + 1, end), i, end, names.size());
				names.add(param.getParameterName());
				if (openBrackets.isEmpty()) {
					holders.add(param);
				} else {
					openBrackets.peek().getParameters().add(param);
				}
				i = end - 1;
			} else if (c == '[') {
				// Added when opened, so the holders stay ordered by start, a nested block after
				// the block around it.
				BracketsHolder brackets = new BracketsHolder(i);
				holders.add(brackets);
				openBrackets.push(brackets);
			} else if (c == ']') {
				if (openBrackets.isEmpty()) {
					throw new DynamicSQLSyntaxException("Unmatched `]` at index " + i + " of named sql<" + sql + ">.");
				}
				openBrackets.pop().setEndIndex(i + 1);
			}
		}
		if (!openBrackets.isEmpty()) {
			throw new DynamicSQLSyntaxException("Unmatched `[` at index " + openBrackets.peek().getStartIndex()
					+ " of named sql<" + sql + ">.");
		}
		return new MappedSQL(sql, names, holders);
	}

	/**
	 * @param value 参数值
	 * @return "?", or for an array or collection of n elements n "?" joined by ","
	 */
	static String getPlaceholder(Object value) {
		int count = 1;
		if (value != null && value.getClass().isArray()) {
			count = Array.getLength(value);
		} else if (value instanceof Collection) {
			count = ((Collection<?>) value).size();
		}
		StringBuilder placeholder = new StringBuilder(count * 2);
		for (int i = 0; i < count; i++) {
			placeholder.append(i > 0 ? ",?" : "?");
		}
		return placeholder.toString();
	}

	/**
	 * @return true when each parameter has a value that is not null and, for an array or
	 *         collection, not empty
	 */
	static boolean isBracketsParameterAllExists(List<DynamicHolder> params, Map<String, Object> values) {
		for (DynamicHolder param : params) {
			Object value = MappedSQL.getMapValueIgnoreCaseKey(values, param.getParameterName());
			if (value == null || (value.getClass().isArray() && Array.getLength(value) == 0)
					|| (value instanceof Collection && ((Collection<?>) value).isEmpty())) {
				return false;
			}
		}
		return true;
	}

}
