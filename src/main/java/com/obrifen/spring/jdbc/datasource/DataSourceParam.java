/*
 * Marks a method parameter whose argument is passed, under a name, to data source election; it is
 * kept at runtime because the election code finds it by reflection on the invoked method.
 */
package com.obrifen.spring.jdbc.datasource;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据源命名参数注解.
 * <pre>
 * 使用@DataSourceParam注解具名参数，多个参数将会形成一个名称不区分大小写的Map.
 * 其中数据源命名参数注解@DataSourceParam如果未指定具体的value值，将直接采用方法形参的字面量名称作为命名参数的名称.
 * </pre>
 *
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface DataSourceParam {

	public String value() default "";

}
