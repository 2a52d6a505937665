/*
 * Stand-in for the mapping generator's XML model class XmlControlAttribute (one named control setting).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlControlAttribute {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "VALUE")
	protected String value;
	@XmlAttribute(name = "ISENCRYPTED")
	protected String isencrypted;

	public String getNAME() {
		return name;
	}

	public void setNAME(String value) {
		this.name = value;
	}

	public String getVALUE() {
		return value;
	}

	public void setVALUE(String value) {
		this.value = value;
	}

	public void setISENCRYPTED(String value) {
		this.isencrypted = value;
	}
}
