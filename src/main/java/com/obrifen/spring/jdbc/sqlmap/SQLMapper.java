/*
 * Process-wide singleton that turns dynamic named SQL into PreparedSQL. It parses each distinct
 * SQL text once and caches the parsed form in an access-ordered map capped at 1000 entries.
 * parseSQL looks the text up, parses and stores it on a miss, then substitutes the caller's values
 * on every call.
 */
package com.obrifen.spring.jdbc.sqlmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SQL模板参数映射器，其主要功能一是将形如"xx = :param"的动态命名SQL语句转化为Jdbc"xx = ?"的预编译语句；
 * 二是结合命名参数映射表以及动态命名SQL的动态部分去决定是否保留当前的动态SQL逻辑；
 */
public final class SQLMapper {
	
	private static final int DEFAULT_CACHE_LIMIT = 1000;

	/**
	 * 使用LinkedHashMap实现固定大小的LRU缓存算法
	 */
	@SuppressWarnings("serial")
	private final LinkedHashMap<String/* SQL */, MappedSQL/* 缓存单元 */> preparsedSQLCache =
			new LinkedHashMap<String, MappedSQL>(DEFAULT_CACHE_LIMIT, 0.75f, true) {

				// Checked after each put; once the size passes the limit, the least recently
				// accessed entry is evicted, e.g. adding a 1001st distinct SQL drops the one
				// unused longest.
				@Override
				protected boolean removeEldestEntry(Map.Entry<String, MappedSQL> eldest) {
					return size() > DEFAULT_CACHE_LIMIT;
				}
			};
	
	/** 维护单例的内部函数类 */
	private static class SingletonSQLMapHolder {
		static final SQLMapper INSTANCE = new SQLMapper();
	}

	/** Instantiate a ```SQLMapper``` object */
	private SQLMapper() {
	}

	/**
	 * 获取SQLMapper单例
	 * @return The SQLMapper instance
	 */
	public static final SQLMapper getMapper(){
		return SingletonSQLMapHolder.INSTANCE;
	}
	
	public PreparedSQL parseSQL(String sql, Map<String, Object> valuesMap){
		if(sql == null || sql.length() == 0){
			throw new DynamicSQLSyntaxException("The SQL statement can not be empty!");
		}
		
		MappedSQL mappedSql;
		// Reads take the lock too, because a get on the access-ordered cache reorders it.
		synchronized(preparsedSQLCache){
			mappedSql = preparsedSQLCache.get(sql);
		}
		// Substitution runs outside the lock; it builds its own buffer and only reads the parsed
		// state.
		if(mappedSql != null){
			return mappedSql.substitute(valuesMap);
		}
		
		// Re-checks under the lock so that a text another thread parsed after the first miss is
		// not parsed and stored again.
		synchronized(preparsedSQLCache){//提高极端情况状态同步的准确性
			mappedSql = preparsedSQLCache.get(sql);
			if(mappedSql == null){
				mappedSql = DynamicSQLParser.parseDynamicNamedSqlStatement(sql);
				preparsedSQLCache.put(sql, mappedSql);
			}
			
			return mappedSql.substitute(valuesMap);
		}
	}
	
	public static void main(String[] args) {
		String sql = "SELECT * FROM user WHERE status !=:status AND role = :roleid";
		PreparedSQL ps  = SQLMapper.getMapper().parseSQL(sql, null);
		System.out.println(ps);
	}
}
