/*
 * Stand-in for the mapping generator's XML model class XmlSourceFieldAttribute (a source field attribute).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlSourceFieldAttribute {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "VALUE")
	protected String value;

	public void setNAME(String value) {
		this.name = value;
	}

	public void setVALUE(String value) {
		this.value = value;
	}
}
