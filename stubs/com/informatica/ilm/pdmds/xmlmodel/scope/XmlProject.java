/*
 * Stand-in for the mapping generator's XML model class XmlProject (a project: the repository folder, its sources, plans and global control settings).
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
public class XmlProject {

	@XmlAttribute(name = "NAME")
	protected String name;
	@XmlAttribute(name = "DESCRIPTION")
	protected String description;
	@XmlAttribute(name = "VERSION")
	protected String version;
	@XmlAttribute(name = "FOLDERNAME")
	protected String foldername;
	@XmlElement(name = "GLOBALCONTROL")
	protected XmlControlGlobal globalcontrol;
	@XmlElement(name = "SOURCE")
	protected List<XmlSource> source;
	@XmlElement(name = "PLAN")
	protected List<XmlPlan> plan;

	public String getNAME() {
		return name;
	}

	public void setNAME(String value) {
		this.name = value;
	}

	public void setDESCRIPTION(String value) {
		this.description = value;
	}

	public void setVERSION(String value) {
		this.version = value;
	}

	public String getFOLDERNAME() {
		return foldername;
	}

	public void setFOLDERNAME(String value) {
		this.foldername = value;
	}

	public XmlControlGlobal getGLOBALCONTROL() {
		return globalcontrol;
	}

	public void setGLOBALCONTROL(XmlControlGlobal value) {
		this.globalcontrol = value;
	}

	/** The live list: callers add to it. */
	public List<XmlSource> getSOURCE() {
		if (source == null) {
			source = new ArrayList<XmlSource>();
		}
		return source;
	}

	/** The live list: callers add to it. */
	public List<XmlPlan> getPLAN() {
		if (plan == null) {
			plan = new ArrayList<XmlPlan>();
		}
		return plan;
	}
}
