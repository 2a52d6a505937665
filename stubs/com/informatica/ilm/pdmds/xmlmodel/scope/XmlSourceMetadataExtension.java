/*
 * Stand-in for the mapping generator's XML model class XmlSourceMetadataExtension (a source metadata extension).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlSourceMetadataExtension {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "VALUE")
	protected String value;
	@XmlAttribute(name = "DESCRIPTION")
	protected String description;
	@XmlAttribute(name = "DATATYPE")
	protected String datatype;
	@XmlAttribute(name = "MAXLENGTH")
	protected String maxlength;
	@XmlAttribute(name = "DOMAINNAME")
	protected String domainname;
	@XmlAttribute(name = "VENDORNAME")
	protected String vendorname;
	@XmlAttribute(name = "COMPONENTVERSION")
	protected String componentversion;
	@XmlAttribute(name = "ISREUSABLE")
	protected String isreusable;
	@XmlAttribute(name = "ISCLIENTEDITABLE")
	protected String isclienteditable;
	@XmlAttribute(name = "ISCLIENTVISIBLE")
	protected String isclientvisible;
	@XmlAttribute(name = "ISSHAREREAD")
	protected String isshareread;
	@XmlAttribute(name = "ISSHAREWRITE")
	protected String issharewrite;

	public void setNAME(String value) {
		this.name = value;
	}

	public void setVALUE(String value) {
		this.value = value;
	}

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setDATATYPE(String value) {
		this.datatype = value;
	}

	public void setMAXLENGTH(String value) {
		this.maxlength = value;
	}

	public void setDOMAINNAME(String value) {
		this.domainname = value;
	}

	public void setVENDORNAME(String value) {
		this.vendorname = value;
	}

	public void setCOMPONENTVERSION(String value) {
		this.componentversion = value;
	}

	public void setISREUSABLE(String value) {
		this.isreusable = value;
	}

	public void setISCLIENTEDITABLE(String value) {
		this.isclienteditable = value;
	}

	public void setISCLIENTVISIBLE(String value) {
		this.isclientvisible = value;
	}

	public void setISSHAREREAD(String value) {
		this.isshareread = value;
	}

	public void setISSHAREWRITE(String value) {
		this.issharewrite = value;
	}
}
