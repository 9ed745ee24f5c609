/*
 * Builds the DynamicDataSource definition from its XML element. target-datasources becomes a map
 * from lookup keys to references to DataSource beans, and default-datasource becomes the default
 * target reference. Both attributes are required, every referenced bean must already be
 * registered, and malformed or repeated entries fail parsing. Id handling and registration are
 * left to the Spring base class; overriding doParse replaces the base class's automatic mapping of
 * attributes onto properties.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.datasource.DynamicDataSource;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * dynamic-datasource element reader
 * 
 * @see DynamicDataSource
 */
public class DynamicDataSourceBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

	@Override
	protected Class<?> getBeanClass(Element element) {
		return DynamicDataSource.class;
	}

	@Override
	protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
		// DOM getAttribute gives an empty string for a missing attribute, which hasText rejects
		// below.
		String targetDatasources = element.getAttribute("target-datasources");
		String defaultDatasource = element.getAttribute("default-datasource");

		if (!StringUtils.hasText(targetDatasources)) {
			throw new IllegalArgumentException("The attribute `target-datasources` in <gdk:dynamic-datasource /> is required.");
		}
		if (!StringUtils.hasText(defaultDatasource)) {
			throw new IllegalArgumentException("The attribute `default-datasource` in <gdk:dynamic-datasource /> is required.");
		}

		// targetDataSources 集合
		ManagedMap<String, Object> refMap = new ManagedMap<String, Object>();
		// Merging lets a child definition combine its map with a parent definition's map instead
		// of replacing it.
		refMap.setMergeEnabled(true);
		refMap.setSource(parserContext.getReaderContext().extractSource(element));
		refMap.setKeyTypeName("java.lang.String");
		refMap.setValueTypeName("javax.sql.DataSource");

		// Placeholders such as ${...} are resolved from the environment first, so the whole list
		// can come from a property.
		targetDatasources = parserContext.getReaderContext().getEnvironment().resolvePlaceholders(targetDatasources);
		// Items may be separated by commas, semicolons, spaces, tabs or newlines:
		// 'master=dsA;slave=dsB' gives two items. Items without '=' are ignored.
		String[] maps = StringUtils.tokenizeToStringArray(targetDatasources, ",; \t\n");
		if (maps != null && maps.length > 0) {
			String[] kv = null;
			String key = null;
			String valRef = null;
			for (String map : maps) {
				if (map.indexOf('=') != -1) {
					// Text after a second '=' is dropped: 'a=b=c' maps a to b.
					kv = map.split("=");
					key = kv[0].trim();
					valRef = kv.length > 1 ? kv[1].trim() : null;

					if (StringUtils.hasText(key) && StringUtils.hasText(valRef)) {
						// Checked only against definitions registered so far, so each target bean
						// must be defined before this element is parsed.
						ensureBeanExists(parserContext, valRef);
					}else{
						throw new IllegalArgumentException(String.format("Invalid target-datasources config item < %s > in <gdk:dynamic-datasource target-datasources=\"\"/>.", map));
					}

					// Stores a reference to the target bean, so the shared singleton is used. A
					// repeated key fails.
					Object oldBean = refMap.put(key, new RuntimeBeanReference(valRef));
					if(oldBean != null){
						throw new IllegalArgumentException(String.format("Duplicate target-datasources key < %s= >.", key));
					}
				}
			}
		}

		builder.setLazyInit(false);

		// targetDataSources属性
		builder.addPropertyValue("targetDataSources", refMap);

		// defaultTargetDataSource属性
		defaultDatasource = defaultDatasource.trim();
		// The default must also be registered already, but it need not be one of the targets.
		ensureBeanExists(parserContext, defaultDatasource);
		builder.addPropertyReference("defaultTargetDataSource", defaultDatasource);
	}

	private static void ensureBeanExists(ParserContext parserContext, String beanName) {
		if (!parserContext.getRegistry().containsBeanDefinition(beanName)) {
			throw new NoSuchBeanDefinitionException(String.format("Not exists spring bean < %s >.", beanName));
		}
	}
}
