/*
 * Builds a SequenceGenerator bean definition from a sequencer element. Its data source, table and
 * column names and its default start-value, stagger and bank-capacity become properties. Each
 * nested sequence element is then parsed through the parser delegate into a list stored as
 * sequenceInfos. The parent definition is passed as the containing bean, so child sequences can
 * inherit the defaults set here. The defaults must therefore be added before the children are
 * parsed.
 */
package com.obrifen.spring.schema;

import com.obrifen.spring.jdbc.sequence.SequenceGenerator;

import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.xml.AbstractSimpleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class SequencerBeanDefinitionParser extends AbstractSimpleBeanDefinitionParser {

	@Override
	protected Class<?> getBeanClass(Element element) {
		return SequenceGenerator.class;
	}

	@Override
	protected void doParse(Element element, ParserContext parserContext,
			BeanDefinitionBuilder builder) {
		builder.setLazyInit(false);

		String dataSource = element.getAttribute("datasource");
		String tableName = element.getAttribute("table-name");
		String nameColumn = element.getAttribute("name-column");
		String valueColumn = element.getAttribute("value-column");
		String startValue = element.getAttribute("start-value");
		String stagger = element.getAttribute("stagger");
		String bankCapacity = element.getAttribute("bank-capacity");
		
		if (StringUtils.hasText(dataSource)) {
			// Added as a bean reference, so the attribute names another bean, which is resolved
			// when this one is created.
			builder.addPropertyReference("dataSource", dataSource);
		}
		if (StringUtils.hasText(tableName)) {
			builder.addPropertyValue("tableName", tableName);
		}
		if (StringUtils.hasText(nameColumn)) {
			builder.addPropertyValue("nameColumn", nameColumn);
		}
		if (StringUtils.hasText(valueColumn)) {
			builder.addPropertyValue("valueColumn", valueColumn);
		}
		if (StringUtils.hasText(startValue)) {
			builder.addPropertyValue("startValue", startValue);
		}
		if (StringUtils.hasText(stagger)) {
			builder.addPropertyValue("stagger", stagger);
		}
		if (StringUtils.hasText(bankCapacity)) {
			builder.addPropertyValue("bankCapacity", bankCapacity);
		}
		
		// Must stay after the default properties above, since the child parsers read them from
		// this builder's definition.
		builder.addPropertyValue("sequenceInfos",parseChildSequences(element,parserContext,builder));
	}

	public List<Object> parseChildSequences(Element element,
			ParserContext parserContext, BeanDefinitionBuilder parentBeanBuilder) {

		List<Element> sequenceElems = DomUtils.getChildElementsByTagName(element,"sequence");
		// A ManagedList lets the container turn each nested bean definition into a bean when it
		// sets the property; with no sequence children the list is empty.
		ManagedList<Object> childSequences = new ManagedList<Object>();
		Element seqElem = null;
		// The raw definition is the same object this builder fills, so properties already added
		// are visible to the children.
		BeanDefinition parentBeanDefinition = parentBeanBuilder.getRawBeanDefinition();
		for (Iterator<Element> it = sequenceElems.iterator(); it.hasNext();) {
			seqElem = it.next();
			// The delegate hands each element to its namespace handler, and this definition is
			// passed as the containing bean.
			childSequences.add(parserContext.getDelegate().parseCustomElement(
							seqElem, parentBeanDefinition));
		}
		return childSequences;
	}
	
}
