/*
 * Stand-in for the mapping generator's XML model class XmlConnection (a source or target connection reference).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlConnection {

	@XmlAttribute(name = "TYPE")
	protected String type;
	@XmlAttribute(name = "VALUE")
	protected String value;
	@XmlAttribute(name = "CONTEXT")
	protected String context;
	@XmlAttribute(name = "DATABASETYPE")
	protected String databasetype;
	@XmlAttribute(name = "DATABASESUBTYPE")
	protected String databasesubtype;

	public void setTYPE(String value) {
		this.type = value;
	}

	public String getVALUE() {
		return value;
	}

	public void setVALUE(String value) {
		this.value = value;
	}

	public String getCONTEXT() {
		return context;
	}

	public void setCONTEXT(String value) {
		this.context = value;
	}

	public void setDATABASETYPE(String value) {
		this.databasetype = value;
	}

	public void setDATABASESUBTYPE(String value) {
		this.databasesubtype = value;
	}
}
