/*
 * Routes each connection request to the target data source whose key is stored for the current
 * thread. When targets are configured, it records every key as a valid choice and detects a
 * dialect for each target that is given as a DataSource instance.
 */
package com.obrifen.spring.jdbc.datasource;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源实现类.
 *
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	/* (non-Javadoc)
	 * @see org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource#determineCurrentLookupKey()
	 */
	@Override
	protected Object determineCurrentLookupKey() {
		return DynamicDataSourceContextHolder.getCurrentDataSourceType();
	}

	/* (non-Javadoc)
	 * @see org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource#setTargetDataSources(java.util.Map)
	 */
	@Override
	public void setTargetDataSources(Map<Object, Object> targetDataSources) {
		super.setTargetDataSources(targetDataSources);
		for (Object dsType : targetDataSources.keySet()) {
			DynamicDataSourceContextHolder.registerDataSourceType(dsType);

			Object dataSource = targetDataSources.get(dsType);
			// Targets given in any other form, such as a lookup name, get no dialect here.
			if (dataSource instanceof DataSource) {
				DynamicDataSourceDialectHolder.registerDataSourceDialect(String.valueOf(dsType), (DataSource) dataSource);
			}
		}
	}

}
