/*
 * Base of the element factories: the IXMLElementFactory contract with the element type narrowed
 * to AbstractXMLElement. postProcess keeps elements unchanged unless a factory says otherwise.
 */
package com.fenvavio.utils.xmlparser;

public abstract class AbstractXMLElementFactory implements IXMLElementFactory {

	@Override
	public abstract AbstractXMLElement newElement(String name);

	public abstract boolean expandAttribute(String attribute, AbstractXMLElement element, AbstractXMLElement parent);

	@Override
	public boolean expandAttribute(String attribute, IXMLElement element, IXMLElement parent) {
		return expandAttribute(attribute, (AbstractXMLElement) element, (AbstractXMLElement) parent);
	}

	public AbstractXMLElement postProcess(AbstractXMLElement element) {
		return element;
	}

	@Override
	public IXMLElement postProcess(IXMLElement element) {
		return postProcess((AbstractXMLElement) element);
	}
}
