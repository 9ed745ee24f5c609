package com.obrifen.spring.jdbc.datasource;

import org.aspectj.lang.JoinPoint;

/**
 * 数据源选举策略.
 *
 */
public interface DataSourceTypeElectPolicy {

	/**
	 * 方法功能说明：选举合适的数据源.<br>
	 *
	 * @param targetDataSource 数据源注解.
	 * @param joinPoint 当前操作的切点.
	 * @return 返回数据源命名.
	 */
	public Object electDataSourceType(TargetDataSource targetDataSource, JoinPoint joinPoint);

}
