/*
 * Field annotation read by BeanClassWrapper.Property. It supplies extra column names (alias wins
 * over aliases when non-empty), a prefix that marks an aggregate field, and a setter name.
 */
package com.obrifen.spring.jdbc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnMap {
	String[] aliases() default {};

	String[] alias() default {};

	String aggregatePrefix() default "";

	String setter() default "";

}
