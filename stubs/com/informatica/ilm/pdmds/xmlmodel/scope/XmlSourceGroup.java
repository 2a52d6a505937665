/*
 * Stand-in for the mapping generator's XML model class XmlSourceGroup (a source group).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlSourceGroup {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "DESCRIPTION")
	protected String description;
	@XmlAttribute(name = "ORDER")
	protected String order;
	@XmlAttribute(name = "TYPE")
	protected String type;

	public void setNAME(String value) {
		this.name = value;
	}

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setORDER(String value) {
		this.order = value;
	}

	public void setTYPE(String value) {
		this.type = value;
	}
}
