/*
 * Builds and registers a DynamicDataSource definition from its XML element and chooses the bean id
 * itself. Both attributes are optional here. target-datasources is split on commas into key=bean
 * pairs whose beans must already be registered. default-datasource, when present, becomes the
 * default target reference. Malformed items are skipped silently, and a repeated key keeps the
 * last reference.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.datasource.DynamicDataSource;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * dynamic-datasource element reader
 * 
 * @see DynamicDataSource
 */
public class DynamicDataSourceBeanDefinitionParserOld implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element element, ParserContext parserContext) {
		Class<?> beanClass = DynamicDataSource.class;
		BeanDefinitionRegistry registry = parserContext.getRegistry();
		
		//确定bean id
		String id = element.getAttribute("id");
		// Generated ids go class name, then name2, name3 and so on until free; a taken explicit id
		// throws.
		if (!StringUtils.hasText(id)) {
			String generatedBeanName = beanClass.getName();
            id = generatedBeanName;
            int counter = 2;
            while (registry.containsBeanDefinition(id)) {
                id = generatedBeanName + (counter++);
            }
		}else{
			if(registry.containsBeanDefinition(id)){
		        throw new IllegalStateException("Duplicate spring bean id <" + id + ">");
		    }
		}
		
		//创建bean定义构建器
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanClass);
		
		builder.setLazyInit(false);
		
		//设置bean定义的来源标签
		builder.getRawBeanDefinition().setSource(parserContext.extractSource(element));
		
		String targetDatasources = element.getAttribute("target-datasources");
		
		String defaultDatasource = element.getAttribute("default-datasource");
		
		ManagedMap<String, Object> refMap = new ManagedMap<String, Object>();
        // With merging off, a child definition's map replaces a parent's map instead of combining
        // with it.
        refMap.setMergeEnabled(false);
        refMap.setSource(parserContext.getReaderContext().extractSource(element));
        
		// DOM returns an empty string for a missing attribute, which splits into one item without
		// '=' and so adds nothing.
		if(targetDatasources != null){//TODO: 优化代码逻辑，使可以支持空格、tab制表符、;号
			// Only commas separate items; key and value are trimmed, so ' master = dsA ' maps
			// master to dsA.
			String[] maps = targetDatasources.split(",");
			if(maps.length > 0){
				String[] kv = null;
				String key = null;
				String valRef = null;
				for(String map : maps){
					if(map.indexOf('=') != -1){
						kv = map.split("=");
						key = kv[0].trim();
						valRef = kv.length > 1 ? kv[1].trim() : null;
						
						if(StringUtils.hasText(key) && StringUtils.hasText(valRef)){
							ensureBeanExists(parserContext, valRef);
							// A later item with the same key overwrites the earlier reference.
							refMap.put(key, new RuntimeBeanReference(valRef));
						}
					}
				}
			}
		}
		
		// With no valid item the property is left unset rather than set to an empty map.
		if(!refMap.isEmpty()){
			//targetDataSources属性
			builder.addPropertyValue("targetDataSources", refMap);
		}
		
		// A blank or missing default leaves defaultTargetDataSource unset; a present one must name
		// a registered bean.
		if(StringUtils.hasText(defaultDatasource)){
			defaultDatasource = defaultDatasource.trim();
			ensureBeanExists(parserContext, defaultDatasource);
			
			//defaultTargetDataSource属性
			builder.addPropertyReference("defaultTargetDataSource", defaultDatasource);
		}
		
		BeanDefinition bf = builder.getBeanDefinition();
		registry.registerBeanDefinition(id, bf);
		
		// The definition is registered directly, and no component is announced to the parser
		// context.
		return bf;
	}

	private static void ensureBeanExists(ParserContext parserContext, String beanName) {
		if(!parserContext.getRegistry().containsBeanDefinition(beanName)){
			throw new NoSuchBeanDefinitionException("Not exists spring bean <" + beanName + ">");
		}
	}
}
