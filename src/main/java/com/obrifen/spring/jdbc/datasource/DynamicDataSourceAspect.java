/*
 * Before a method runs in a class annotated with @TargetDataSource, or before a method that
 * carries it, asks the election policy for a data source key. When that key is registered, the key
 * is stored for the current thread so DynamicDataSource routes the call's connections to it. The
 * policy defaults to SimpleDataSourceTypeElectPolicy and can be replaced through the constructor
 * or the setter. The order of -1 places this aspect ahead of advice with larger order values.
 */
package com.obrifen.spring.jdbc.datasource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.annotation.Order;
import org.springframework.util.Assert;

/**
 * 动态数据源AOP切面.
 * 
 */
@Aspect
@Order(-1)
public class DynamicDataSourceAspect {
	private static final Log LOGGER = LogFactory.getLog(DynamicDataSourceAspect.class);
	/**
	 * 数据源类型选举策略.
	 */
	private DataSourceTypeElectPolicy dataSourceTypeElectPolicy;

	/**
	 * 方法功能说明：创建默认的动态数据源AOP切面.<br>
	 *
	 */
	public DynamicDataSourceAspect() {
		this.dataSourceTypeElectPolicy = new SimpleDataSourceTypeElectPolicy();
	}

	/**
	 * 方法功能说明：创建动态数据源AOP切面.<br>
	 *
	 * @param dataSourceTypeElectPolicy
	 */
	public DynamicDataSourceAspect(DataSourceTypeElectPolicy dataSourceTypeElectPolicy) {
		this.dataSourceTypeElectPolicy = dataSourceTypeElectPolicy;
	}

	/**
	 * 方法功能说明：类级注解切换数据源.<br>
	 *
	 * @param point 切点.
	 * @param ds 目标数据源.
	 */
	@Before("@within(ds)")
	public void changeDataSourceOnClassAnnotation(JoinPoint point, TargetDataSource ds) throws Throwable {
		setDataSourceType(point, ds);
    }

	/**
	 * 方法功能说明：方法级注解切换数据源.<br>
	 *
	 * @param point 切点.
	 * @param ds 目标数据源.
	 */
	@Before("@annotation(ds)")
	public void changeDataSourceOnMethodAnnotation(JoinPoint point, TargetDataSource ds) throws Throwable {
		setDataSourceType(point, ds);
    }

	/**
	 * 方法功能说明：恢复数据源.<br>
	 *
	 * @param point 切点.
	 * @param ds 目标数据源.
	 */
    @After("@within(ds)")
    public void restoreDataSourceWithClassAnnotation(JoinPoint point, TargetDataSource ds) {
    	clearDataSourceType();
    }

    /**
	 * 方法功能说明：恢复数据源.<br>
	 *
	 * @param point 切点.
	 * @param ds 目标数据源.
	 */
    @After("@annotation(ds)")
    public void restoreDataSourceWithMethodAnnotation(JoinPoint point, TargetDataSource ds) {
    	clearDataSourceType();
    }

    /**
     * 方法功能说明：设置数据源.<br>
     *
     * @param point
     * @param ds
     */
    private void setDataSourceType(JoinPoint point, TargetDataSource ds) {
		// A null policy fails here with IllegalArgumentException from Spring's Assert, before any
		// election takes place.
		Assert.notNull(this.dataSourceTypeElectPolicy, "DynamicDataSourceAspect field['dataSourceTypeElectPolicy'] is required.");
		Object electedDataSourceType = this.dataSourceTypeElectPolicy.electDataSourceType(ds, point);
		// A null or unregistered key leaves the thread's current key untouched and only logs a
		// warning. For example, electing "report" when only "master" and "slave" were configured
		// keeps whatever key the thread already had, which is null, and so the routing default, if
		// none was set before.
		if (electedDataSourceType != null && DynamicDataSourceContextHolder.isValidDataSourceType(electedDataSourceType)) {
			DynamicDataSourceContextHolder.setCurrentDataSourceType(electedDataSourceType);
		} else {
			// will switch to default datasource.
			LOGGER.warn("The datasource-type<" + electedDataSourceType + "> is not exists, Spring-RoutingDataSource use default-datasource instead.");
		}
    }

    /**
     * 方法功能说明：恢复默认数据源(空实现，当前线程的数据源类型不在此处清除).<br>
     *
     */
    private void clearDataSourceType() {
    }

	/**
	 * 方法功能说明：设置数据源选举策略.<br>
	 *
	 * @param dataSourceTypeElectPolicy
	 */
	public void setDataSourceTypeElectPolicy(
			DataSourceTypeElectPolicy dataSourceTypeElectPolicy) {
		this.dataSourceTypeElectPolicy = dataSourceTypeElectPolicy;
	}

}
