/*
 * Stand-in for the mapping generator's XML model class XmlPlan (a plan of a project; each plan makes workflows).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlPlan {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "DESCRIPTION")
	protected String description;
	@XmlAttribute(name = "LASTUPDATEDDATE")
	protected String lastupdateddate;

	public String getNAME() {
		return name;
	}

	public void setNAME(String value) {
		this.name = value;
	}

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setLASTUPDATEDDATE(String value) {
		this.lastupdateddate = value;
	}
}
