/*
 * Chooses the data source key by returning the annotation's value(), without consulting the join
 * point.
 */
package com.obrifen.spring.jdbc.datasource;

import org.aspectj.lang.JoinPoint;

public class SimpleDataSourceTypeElectPolicy implements DataSourceTypeElectPolicy {

    @Override
    public Object electDataSourceType(TargetDataSource targetDataSource, JoinPoint joinPoint) {
        return targetDataSource.value();
    }

}
