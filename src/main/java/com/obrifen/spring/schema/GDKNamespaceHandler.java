/*
 * Spring namespace handler whose init maps each of five custom XML element names to the parser
 * that builds that element's bean definitions.
 */
package com.obrifen.spring.schema;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class GDKNamespaceHandler extends NamespaceHandlerSupport {

	public void init() {
		registerBeanDefinitionParser("dynamic-datasource", new DynamicDataSourceBeanDefinitionParser());
		registerBeanDefinitionParser("dynamic-datasource-registrar",	new DynamicDataSourceRegistrarBeanDefinitionParser());
		registerBeanDefinitionParser("datasource-aop", new DynamicDataSourceAspectBeanDefinitionParser());
		
		registerBeanDefinitionParser("sequencer", new SequencerBeanDefinitionParser());
		registerBeanDefinitionParser("sequence", new SequenceBeanDefinitionParser());
	}
}
