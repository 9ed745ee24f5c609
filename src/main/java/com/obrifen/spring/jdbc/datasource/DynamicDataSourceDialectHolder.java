/*
 * Detects a dialect for each configured data source once, from a live connection, and stores it by
 * data source name. It also keeps the dialect of the current thread's data source in a
 * thread-local for code that builds SQL. DynamicDataSourceContextHolder sets or clears that thread
 * value when it switches keys, and getCurrentDataSourceDialect reads it.
 */
package com.obrifen.spring.jdbc.datasource;

import com.obrifen.spring.jdbc.dialect.Dialect;

import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 方法功能说明：动态数据源方言Holder.<br>
 * 线程可用工作: 维护当前线程所使用的数据源方言
 *
 */
public final class DynamicDataSourceDialectHolder {
	private static final Log LOGGER = LogFactory.getLog(DynamicDataSourceDialectHolder.class);
	/**
	 * 当前线程方言容器(以弱引用持有方言对象).
	 */
	private static final ThreadLocal<WeakReference<Dialect>> CURRENT_DIALECT = new ThreadLocal<WeakReference<Dialect>>();
	/**
	 * 已注册的数据源方言.
	 */
	private static final Map<String,Dialect> REGISTERED_DIALECTS = new LinkedHashMap<String,Dialect>();


	/**
	 * 方法功能说明：创建动态方言Holder.<br>
	 *
	 */
	private DynamicDataSourceDialectHolder() {}

	/**
	 * 方法功能说明：获取当前线程设置的方言实现对象.<br>
	 * 如果已设置数据源方言，将返回对应的数据源方言实现;否则返回null.
	 *
	 * @return
	 */
	public static Dialect getCurrentDataSourceDialect() {
		// Returns null when no dialect was set on this thread or it was cleared, and also when the
		// weakly held dialect has been garbage collected.
		if (CURRENT_DIALECT.get() == null) {
			return null;
		}
		return CURRENT_DIALECT.get().get();
	}

	/**
	 * 方法功能说明：设置当前方言.<br>
	 *
	 * @param dataSourceType
	 */
	static void setCurrentDataSourceDialect(String dataSourceType) {
		CURRENT_DIALECT.remove();// 先清除当前线程容器中之前所处理的方言对象.
		Dialect dialect = getRegisteredDialect(dataSourceType);
		CURRENT_DIALECT.set(new WeakReference<Dialect>(dialect));
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format(">>> Switch current datasource dialect to <%s : %s>.", dataSourceType, dialect.getClass().getSimpleName()));
		}
	}

	/**
	 * 方法功能说明：注册数据源的数据源方言.<br>
	 *
	 * @param datasourceName
	 * @param dataSource
	 */
	static void registerDataSourceDialect(String datasourceName, DataSource dataSource) {
		// Blank names and null data sources are skipped without registering anything.
		if (datasourceName == null || datasourceName.isEmpty() || dataSource == null) {
			return;
		}
		Connection conn = null;
		try {
			// Opens one connection per data source only to read its dialect, and closes it in the
			// finally block. If this fails with SQLException nothing is registered, so later
			// lookups under that name get the unsupported dialect.
			conn = dataSource.getConnection();
			Dialect dialect = Dialect.lookupDialectFromConnection(conn);
			// Registering the same name again replaces the earlier dialect.
			REGISTERED_DIALECTS.put(datasourceName, dialect);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(">>> Register datasource dialect <%s : %s>.", datasourceName, dialect.getClass().getName()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 方法功能说明：清空当前方言容器.<br>
	 */
	static void clearCurrentDataSourceDialect() {
		CURRENT_DIALECT.remove();
	}

	/**
	 * 方法功能说明：获取指定数据源已注册的方言实器.<br>
	 *
	 * @param dataSourceType
	 * @return
	 */
	static Dialect getRegisteredDialect(String dataSourceType) {
		Dialect dialect = REGISTERED_DIALECTS.get(dataSourceType);
		// Names without a registered dialect resolve to Dialect.unsupportedDialect() instead of
		// null.
		return dialect != null ? dialect : Dialect.unsupportedDialect();
	}

}
