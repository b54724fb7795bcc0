/*
 * Supplies the XML parser with element objects for debug configuration list documents. It accepts
 * only the tags that DbgCfgElement supports, keeps element names unchanged, builds each element as
 * a DbgCfgElement and stores the parsed root array handed to setRoot. Every hook for filtering,
 * expanding or redirecting input either passes its input through or returns false or null.
 */
package com.fenvavio.debugcommon.debugconfig;

import com.fenvavio.utils.xmlparser.AbstractXMLElement;
import com.fenvavio.utils.xmlparser.AbstractXMLElementFactory;

import java.io.InputStream;

import org.xml.sax.Attributes;

class DbgCfgFactory extends AbstractXMLElementFactory 
{

    private static final String factoryID = "com.fenvavio.config.connelement"; 

    /**
     * Set by setRoot and returned unchanged by getRoot; null until setRoot is called.
     */
    private Object[] root;

    public boolean elementSupported(String elementType) 
    {
        return DbgCfgElement.isSupported(elementType);
    }
    
    public boolean expandAttribute(String elementType, AbstractXMLElement attrDecl, AbstractXMLElement parentElement)
    {
    	return false;
    }
    
    public String getID() 
    {
    	return factoryID;
    }

    public int getParserFlags() 
    {
    	return 0;
    }

    public Object[] getRoot() 
    {
    	return root;
    }

    public boolean ignoreElement(String name, Attributes atts) 
    {
    	return false;
    }

    public boolean ignoreUnsupported(String name) 
    {
    	return false;
    }

    public String mapElementName(String elementType) 
    {
    	return elementType;
    }

    public AbstractXMLElement newElement(String elementType) 
    {
    	return new DbgCfgElement(elementType);
    }

    public void setRoot(Object[] root) 
    {
    	this.root = root;
    }

	public InputStream filterStream(InputStream inputStream) {
		return inputStream;
	}

	public InputStream getStream(String href) {
		return null;
	}

	@Override
	public void setCurrentFile(String filename) {
		
	}

	@Override
	public String getCurrentFile() {
		return null;
	}

	@Override
	public boolean useCache() {
		return true;
	}
}
