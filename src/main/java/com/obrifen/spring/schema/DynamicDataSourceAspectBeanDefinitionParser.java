/*
 * Registers one eagerly created DynamicDataSourceAspect definition for its XML element. It uses
 * the element's id or a generated unused name, and announces the bean to the parser context as a
 * component. The optional datasource-elect-policy attribute names another bean, which is injected
 * by reference.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.datasource.DynamicDataSourceAspect;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.parsing.BeanComponentDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * DataSource-aspect element reader
 * 
 * @see DynamicDataSourceAspect
 */
public class DynamicDataSourceAspectBeanDefinitionParser implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		final Class<?> beanClass = DynamicDataSourceAspect.class;

		BeanDefinitionRegistry registry = parserContext.getRegistry();

		// 确定bean id
		String id = element.getAttribute("id");
		// Without an id the class name is tried, then the name with 2, 3 and so on appended until
		// one is free: if the name and name2 exist, the bean gets name3. A taken explicit id fails
		// instead of overriding.
		if (!StringUtils.hasText(id)) {
			String generatedBeanName = beanClass.getName();
			id = generatedBeanName;
			int counter = 2;
			while (registry.containsBeanDefinition(id)) {
				id = generatedBeanName + (counter++);
			}
		} else {
			if (registry.containsBeanDefinition(id)) {
				throw new IllegalStateException("Duplicate spring bean id <" + id + ">");
			}
		}

		// 创建bean定义构建器
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanClass);

		// Created at context startup rather than on first use.
		builder.setLazyInit(false);

		// 设置bean定义的来源标签
		builder.getRawBeanDefinition().setSource(parserContext.extractSource(element));

		// dataSourceTypeElectPolicy属性
		String dataSourceTypeElectPolicy = element.getAttribute("datasource-elect-policy");
		if (StringUtils.hasText(dataSourceTypeElectPolicy)) {
			// Only the bean name is stored and resolved when the aspect is created, so the named
			// bean need not be registered yet.
			builder.addPropertyReference("dataSourceTypeElectPolicy", dataSourceTypeElectPolicy);
		}

		BeanDefinition bf = builder.getBeanDefinition();
		registry.registerBeanDefinition(id, bf);

		BeanDefinitionHolder holder = new BeanDefinitionHolder(bf, id);
		// Lets listeners on the parser context see the new bean as a registered component.
		parserContext.registerComponent(new BeanComponentDefinition(holder));
		
		return bf;
	}

}
