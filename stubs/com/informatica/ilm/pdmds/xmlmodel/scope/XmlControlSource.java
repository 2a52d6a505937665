/*
 * Stand-in for the mapping generator's XML model class XmlControlSource (the control settings of one source).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlControlSource {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlElement(name = "ATTRIBUTE")
	protected List<XmlControlAttribute> attribute;
	@XmlElement(name = "CONNECTION")
	protected List<XmlConnection> connection;

	public String getNAME() {
		return name;
	}

	public void setNAME(String value) {
		this.name = value;
	}

	/** The live list: callers add to it. */
	public List<XmlControlAttribute> getATTRIBUTE() {
		if (attribute == null) {
			attribute = new ArrayList<XmlControlAttribute>();
		}
		return attribute;
	}

	/** The live list: callers add to it. */
	public List<XmlConnection> getCONNECTION() {
		if (connection == null) {
			connection = new ArrayList<XmlConnection>();
		}
		return connection;
	}
}
