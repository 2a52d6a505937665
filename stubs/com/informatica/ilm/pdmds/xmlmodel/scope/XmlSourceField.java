/*
 * Stand-in for the mapping generator's XML model class XmlSourceField (a source field (column)).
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
public class XmlSourceField {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "DESCRIPTION")
	protected String description;
	@XmlAttribute(name = "BUSINESSNAME")
	protected String businessname;
	@XmlAttribute(name = "DATATYPE")
	protected String datatype;
	@XmlAttribute(name = "LENGTH")
	protected String length;
	@XmlAttribute(name = "PRECISION")
	protected String precision;
	@XmlAttribute(name = "SCALE")
	protected String scale;
	@XmlAttribute(name = "PHYSICALLENGTH")
	protected String physicallength;
	@XmlAttribute(name = "PHYSICALOFFSET")
	protected String physicaloffset;
	@XmlAttribute(name = "HIDDEN")
	protected String hidden;
	@XmlAttribute(name = "NULLABLE")
	protected String nullable;
	@XmlAttribute(name = "LEVEL")
	protected String level;
	@XmlElement(name = "FIELDATTRIBUTE")
	protected List<XmlSourceFieldAttribute> fieldattribute;

	public void setNAME(String value) {
		this.name = value;
	}

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setBUSINESSNAME(String value) {
		this.businessname = value;
	}

	public void setDATATYPE(String value) {
		this.datatype = value;
	}

	public void setLENGTH(String value) {
		this.length = value;
	}

	public void setPRECISION(String value) {
		this.precision = value;
	}

	public void setSCALE(String value) {
		this.scale = value;
	}

	public void setPHYSICALLENGTH(String value) {
		this.physicallength = value;
	}

	public void setPHYSICALOFFSET(String value) {
		this.physicaloffset = value;
	}

	public void setHIDDEN(String value) {
		this.hidden = value;
	}

	public void setNULLABLE(String value) {
		this.nullable = value;
	}

	public void setLEVEL(String value) {
		this.level = value;
	}

	/** The live list: callers add to it. */
	public List<XmlSourceFieldAttribute> getFIELDATTRIBUTE() {
		if (fieldattribute == null) {
			fieldattribute = new ArrayList<XmlSourceFieldAttribute>();
		}
		return fieldattribute;
	}
}
