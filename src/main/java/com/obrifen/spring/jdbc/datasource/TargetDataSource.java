package com.obrifen.spring.jdbc.datasource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 目标数据源注解.
 * <pre>
 * 标注在类或方法上，被标注的调用在命名的数据源上执行；方法上的注解优先于类上的注解.
 * </pre>
 *
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface TargetDataSource {

	/**
	 * The name of the data source, a key of the routing data source's targets.
	 */
	public String value();

}
