/*
 * Implements the shared part of data source election for intercepted calls. It collects the
 * arguments whose parameters carry @DataSourceParam into a case-insensitive map of names to values
 * and hands that map, read-only, to the subclass's determineDataSourceType. When the method has no
 * parameters, or none of them is annotated, the @TargetDataSource value is returned and the
 * subclass is not consulted.
 */
package com.obrifen.spring.jdbc.datasource;

import com.obrifen.util.CaseInsensitiveMap;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * 数据源选举抽象策略.
 *
 */
public abstract class AbstractDataSourceTypeElectPolicy implements DataSourceTypeElectPolicy {

	/* (non-Javadoc)
	 * @see com.obrifen.spring.jdbc.datasource.DataSourceTypeElectPolicy#electDataSourceType(com.obrifen.spring.jdbc.datasource.TargetDataSource, org.aspectj.lang.JoinPoint)
	 */
	@Override
	public Object electDataSourceType(TargetDataSource targetDataSource,
			JoinPoint joinPoint) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		Method method = methodSignature.getMethod();
		String dsType = targetDataSource.value();
		Annotation[][] paramAnnos = method.getParameterAnnotations();
		if (paramAnnos == null || paramAnnos.length == 0) {
			return dsType;
		}
		Map<String,Object> annoedParams = new CaseInsensitiveMap<>();
		String[] paramNames = methodSignature.getParameterNames();
		Object[] paramValues = joinPoint.getArgs();
		int len = paramAnnos.length;
		DataSourceParam dsParamAnno = null;
		for (int paramIndx = 0;paramIndx < len;paramIndx++) {
			dsParamAnno = hasDataSourceParamAnno(paramAnnos[paramIndx]);
			if (dsParamAnno != null) {
				// The entry is named by the annotation's value, or otherwise by the declared
				// parameter name; a later parameter with the same name, compared without case,
				// replaces the earlier value.
				annoedParams.put(!dsParamAnno.value().isEmpty() ? dsParamAnno.value() : paramNames[paramIndx], paramValues[paramIndx]);
			}
		}
		if (annoedParams.isEmpty()) {
			return dsType;
		}
		return determineDataSourceType(targetDataSource, Collections.unmodifiableMap(annoedParams));
	}

	/**
	 * 方法功能说明：决定数据源命名.<br>
	 *
	 * @param targetDataSource
	 * @param dsParams
	 * @return
	 */
	protected abstract String determineDataSourceType(TargetDataSource targetDataSource, Map<String,Object> dsParams);

	private DataSourceParam hasDataSourceParamAnno(Annotation[] annos) {
		if (annos == null || annos.length == 0) {
			return null;
		}
		for (Annotation anno : annos) {
			if (anno instanceof DataSourceParam
					|| anno.annotationType() == DataSourceParam.class) {
				return (DataSourceParam) anno;
			}
		}
		return null;
	}

}
