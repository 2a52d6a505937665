/*
 * Stand-in for the mapping generator's XML model class XmlSource (a source table: fields, groups, attributes, metadata extensions and its query).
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
public class XmlSource {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "DBDNAME")
	protected String dbdname;
	@XmlAttribute(name = "DESCRIPTION")
	protected String description;
	@XmlAttribute(name = "OWNERNAME")
	protected String ownername;
	@XmlAttribute(name = "DATABASETYPE")
	protected String databasetype;
	@XmlAttribute(name = "DATABASESUBTYPE")
	protected String databasesubtype;
	@XmlAttribute(name = "BUSINESSNAME")
	protected String businessname;
	@XmlAttribute(name = "CRCVALUE")
	protected String crcvalue;
	@XmlAttribute(name = "COMPONENTVERSION")
	protected String componentversion;
	@XmlAttribute(name = "VERSIONNUMBER")
	protected String versionnumber;
	@XmlAttribute(name = "SQLQUERY")
	protected String sqlquery;
	@XmlElement(name = "SOURCEGROUP")
	protected List<XmlSourceGroup> sourcegroup;
	@XmlElement(name = "TABLEATTRIBUTE")
	protected List<XmlSourceTableAttribute> tableattribute;
	@XmlElement(name = "SOURCEFIELD")
	protected List<XmlSourceField> sourcefield;
	@XmlElement(name = "METADATAEXTENSION")
	protected List<XmlSourceMetadataExtension> metadataextension;

	public String getNAME() {
		return name;
	}

	public void setNAME(String value) {
		this.name = value;
	}

	public void setDBDNAME(String value) {
		this.dbdname = value;
	}

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setOWNERNAME(String value) {
		this.ownername = value;
	}

	public void setDATABASETYPE(String value) {
		this.databasetype = value;
	}

	public void setDATABASESUBTYPE(String value) {
		this.databasesubtype = value;
	}

	public void setBUSINESSNAME(String value) {
		this.businessname = value;
	}

	public void setCRCVALUE(String value) {
		this.crcvalue = value;
	}

	public void setCOMPONENTVERSION(String value) {
		this.componentversion = value;
	}

	public void setVERSIONNUMBER(String value) {
		this.versionnumber = value;
	}

	public void setSQLQUERY(String value) {
		this.sqlquery = value;
	}

	/** The live list: callers add to it. */
	public List<XmlSourceGroup> getSOURCEGROUP() {
		if (sourcegroup == null) {
			sourcegroup = new ArrayList<XmlSourceGroup>();
		}
		return sourcegroup;
	}

	/** The live list: callers add to it. */
	public List<XmlSourceTableAttribute> getTABLEATTRIBUTE() {
		if (tableattribute == null) {
			tableattribute = new ArrayList<XmlSourceTableAttribute>();
		}
		return tableattribute;
	}

	/** The live list: callers add to it. */
	public List<XmlSourceField> getSOURCEFIELD() {
		if (sourcefield == null) {
			sourcefield = new ArrayList<XmlSourceField>();
		}
		return sourcefield;
	}

	/** The live list: callers add to it. */
	public List<XmlSourceMetadataExtension> getMETADATAEXTENSION() {
		if (metadataextension == null) {
			metadataextension = new ArrayList<XmlSourceMetadataExtension>();
		}
		return metadataextension;
	}
}
