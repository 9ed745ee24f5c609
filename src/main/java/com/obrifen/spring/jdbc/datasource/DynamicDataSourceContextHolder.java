/*
 * Keeps the data source key chosen for the current thread and the set of keys configured as valid.
 * Setting a key also switches the thread's dialect to the one registered under the key's string
 * form, and clearing removes both, so the two thread-local values change together.
 */
package com.obrifen.spring.jdbc.datasource;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 动态数据源上下文Holder.<br>
 * 线程可用工作: 维持当前线程所要是用的数据源信息
 * 
 */
class DynamicDataSourceContextHolder {
	private static final Log LOGGER = LogFactory.getLog(DynamicDataSourceContextHolder.class);
	/**
	 * 当前线程数据源数据源容器.
	 */
	private static final ThreadLocal<Object> CURRENT_DATASOURCE = new ThreadLocal<Object>();
	/**
	 * 已注册的数据源类型.
	 */
	private static final Set<Object> REGISTERED_DATASOURCE_TYPES = new HashSet<Object>();


	private DynamicDataSourceContextHolder() {}

	/**
	 * 方法功能说明：设置当前数据源.<br>
	 *
	 * @param dataSourceType
	 */
	static void setCurrentDataSourceType(Object dataSourceType) {
		// Setting the key the thread already holds does nothing, so the dialect lookup and debug
		// log are skipped. A null key is always applied, and its dialect is then looked up under
		// the string "null".
		if (dataSourceType != null && dataSourceType.equals(CURRENT_DATASOURCE.get())) {
			return;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(">>> Switch current datasource type to <" + dataSourceType + ">.");
		}
		CURRENT_DATASOURCE.remove();
		CURRENT_DATASOURCE.set(dataSourceType);

		/* Attention: the datasourceType must equal to datasourceDialectType. */
		DynamicDataSourceDialectHolder.setCurrentDataSourceDialect(String.valueOf(dataSourceType));
	}

	/**
	 * 方法功能说明：获取当前数据源类型.<br>
	 *
	 * @return
	 */
	static Object getCurrentDataSourceType() {
		return CURRENT_DATASOURCE.get();
	}

	/**
	 * 方法功能说明：注册数据源类型.<br>
	 *
	 * @param dataSourceType
	 */
	static void registerDataSourceType(Object dataSourceType) {
		REGISTERED_DATASOURCE_TYPES.add(dataSourceType);
	}

	/**
	 * 方法功能说明：数据源类型是否有效.<br>
	 *
	 * @param dataSourceType
	 * @return
	 */
	static boolean isValidDataSourceType(Object dataSourceType) {
		return REGISTERED_DATASOURCE_TYPES.contains(dataSourceType);
	}

	/**
	 * 方法功能说明：清空当前数据源类型.<br>
	 *
	 */
	static void clearCurrentDataSourceType() {
		CURRENT_DATASOURCE.remove();

		DynamicDataSourceDialectHolder.clearCurrentDataSourceDialect();
	}

}
