/*
 * Stand-in for the mapping generator's XML model class XmlControlDBD (the source controls of one DBD).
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
public class XmlControlDBD {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlElement(name = "SOURCECONTROL")
	protected List<XmlControlSource> sourcecontrol;

	public void setNAME(String value) {
		this.name = value;
	}

	/** The live list: callers add to it. */
	public List<XmlControlSource> getSOURCECONTROL() {
		if (sourcecontrol == null) {
			sourcecontrol = new ArrayList<XmlControlSource>();
		}
		return sourcecontrol;
	}
}
