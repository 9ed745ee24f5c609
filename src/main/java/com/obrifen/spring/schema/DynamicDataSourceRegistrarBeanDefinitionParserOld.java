/*
 * Builds and registers an eager DynamicDataSourceRegistrar definition for its element without help
 * from a base class. It picks the id, records the element as the source, copies the optional
 * trimmed datasource-location and parent-bean strings into properties, and registers the result
 * directly. No component is announced to the parser context.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.datasource.DynamicDataSourceRegistrar;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

/**
 * dataSource-registrar element reader
 * 
 * @see DynamicDataSourceRegistrar
 */
public class DynamicDataSourceRegistrarBeanDefinitionParserOld implements BeanDefinitionParser {

	@Override
	public BeanDefinition parse(Element element, ParserContext context) {
        Class<?> beanClass = DynamicDataSourceRegistrar.class;
        BeanDefinitionRegistry registry = context.getRegistry();
        
        //确定bean id
        String id = element.getAttribute("id");
        // With no id, tries the class name, then the name with 2, 3 and so on appended until free.
        // An explicit id that is taken fails rather than overriding the existing definition.
        if (!StringUtils.hasText(id)) {
            String generatedBeanName = beanClass.getName();
            id = generatedBeanName;
            int counter = 2;
            while (context.getRegistry().containsBeanDefinition(id)) {
                id = generatedBeanName + (counter++);
            }
        }else{
            if(context.getRegistry().containsBeanDefinition(id)){
                throw new IllegalStateException("Duplicate spring bean id <" + id + ">");
            }
        }
        
        //创建bean定义构建器
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanClass);
        
        // Eager, so the bean is created at context startup rather than on first lookup.
        builder.setLazyInit(false);
        
        //设置bean定义的来源标签
        builder.getRawBeanDefinition().setSource(context.extractSource(element));
        
        //dataSourceLocation属性
        String datasourceLocation = element.getAttribute("datasource-location");
        //parentBeanName属性
        String parentBeanName = element.getAttribute("parent-bean");
        if(StringUtils.hasText(datasourceLocation)){
            builder.addPropertyValue("dataSourceLocation", datasourceLocation.trim());
        }
        if(StringUtils.hasText(parentBeanName)){
            builder.addPropertyValue("parentBeanName", parentBeanName.trim());
        }
        
        // Registered under the chosen id; the same definition is returned to the caller.
        BeanDefinition bf = builder.getBeanDefinition();
        registry.registerBeanDefinition(id, bf);
        
        return bf;
	}

}
