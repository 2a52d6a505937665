/*
 * Stand-in for the mapping generator's XML model class XmlPdmds (the root of a control or scope file: its projects).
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
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "PDMDS")
public class XmlPdmds {

	@XmlAttribute(name = "VERSION")
	protected String version;
	@XmlAttribute(name = "CONTENTTYPE")
	protected String contenttype;
	@XmlAttribute(name = "CHECKSUM")
	protected String checksum;
	@XmlAttribute(name = "CREATIONDATE")
	protected long creationdate;
	@XmlElement(name = "PROJECT")
	protected List<XmlProject> project;

	public void setVERSION(String value) {
		this.version = value;
	}

	public void setCONTENTTYPE(String value) {
		this.contenttype = value;
	}

	public void setCHECKSUM(String value) {
		this.checksum = value;
	}

	public void setCREATIONDATE(long value) {
		this.creationdate = value;
	}

	/** The live list: callers add to it. */
	public List<XmlProject> getPROJECT() {
		if (project == null) {
			project = new ArrayList<XmlProject>();
		}
		return project;
	}
}
