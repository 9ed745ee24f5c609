/*
 * Reads the registrar element into an eagerly created DynamicDataSourceRegistrar definition and
 * leaves id and registration to the Spring base class. datasource-location and parent-bean are
 * optional; when present they are trimmed and set as plain string properties, not bean references.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.datasource.DynamicDataSourceRegistrar;

import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * dataSource-registrar element reader
 * 
 * @see DynamicDataSourceRegistrar
 */
public class DynamicDataSourceRegistrarBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

	@Override
	protected Class<?> getBeanClass(Element element) {
		return DynamicDataSourceRegistrar.class;
	}

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		// Eager, so the bean is created at context startup.
		builder.setLazyInit(false);

		// dataSourceLocation属性
		String dataSourceLocation = element.getAttribute("datasource-location");
		// parentBeanName属性
		String parentBeanName = element.getAttribute("parent-bean");
		
		if (StringUtils.hasText(dataSourceLocation)) {
			builder.addPropertyValue("dataSourceLocation", dataSourceLocation.trim());
		}
		if (StringUtils.hasText(parentBeanName)) {
			builder.addPropertyValue("parentBeanName", parentBeanName.trim());
		}
	}
}
