/*
 * Turns a sequence XML element into a bean definition for Sequence, failing when the name is
 * blank. The start-value, stagger and bank-capacity attributes are copied as string properties.
 * When the element is parsed inside a containing bean definition, such as a sequencer's, any of
 * those three left blank is taken from the containing bean's startValue, stagger or bankCapacity
 * property. A value blank in both places stays unset.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.sequence.Sequence;

import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class SequenceBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

	@Override
	protected Class<?> getBeanClass(Element element) {
		return Sequence.class;
	}

	@Override
	protected void doParse(Element element, ParserContext parserContext,
			BeanDefinitionBuilder builder) {
		// Eager initialization, so the bean is created when the context starts rather than on
		// first lookup.
		builder.setLazyInit(false);

		String name = element.getAttribute("name");
		String startValue = element.getAttribute("start-value");
		String stagger = element.getAttribute("stagger");
		String bankCapacity = element.getAttribute("bank-capacity");
		
		if (!StringUtils.hasText(name)) {
			// getAttribute returns an empty string for an absent attribute, so both a missing and
			// a whitespace-only name end parsing here.
			throw new InvalidPropertyException(getBeanClass(element), "name", "Property `name` is required.");
		}
		
		builder.addPropertyValue("name", name);

		// Attributes not set on this element fall back to the containing bean's values
		BeanDefinition parentBeanDef = parserContext.getContainingBeanDefinition();
		if (parentBeanDef != null) {
			MutablePropertyValues pPropVals = parentBeanDef.getPropertyValues();
			if (!StringUtils.hasText(startValue) && pPropVals.contains("startValue")) {
				// Only a blank local attribute is replaced; for example, start-value="5" on the
				// element wins over a parent startValue of "100".
				startValue = String.valueOf(pPropVals.get("startValue"));
			}
			if (!StringUtils.hasText(stagger) && pPropVals.contains("stagger")) {
				stagger = String.valueOf(pPropVals.get("stagger"));
			}
			if (!StringUtils.hasText(bankCapacity) && pPropVals.contains("bankCapacity")) {
				bankCapacity = String.valueOf(pPropVals.get("bankCapacity"));
			}
		}
		
		// Blank values are not added, so the property is left unset on the Sequence bean.
		if (StringUtils.hasText(startValue)) {
			builder.addPropertyValue("startValue", startValue);
		}
		if (StringUtils.hasText(stagger)) {
			builder.addPropertyValue("stagger", stagger);
		}
		if (StringUtils.hasText(bankCapacity)) {
			builder.addPropertyValue("bankCapacity", bankCapacity);
		}
		
	}

}
