/*
 * Stand-in for the mapping generator's XML model class XmlControlGlobal (the global control block: attributes, connections and per-DBD source controls).
 * Not the real product: a plain JAXB bean with only the members the archive code and the
 * MappingGenerator stand-in use.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class XmlControlGlobal {

	@XmlElement(name = "ATTRIBUTE")
	protected List<XmlControlAttribute> attribute;
	@XmlElement(name = "CONNECTION")
	protected List<XmlConnection> connection;
	@XmlElement(name = "DBDCONTROL")
	protected List<XmlControlDBD> dbdcontrol;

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

	/** The live list: callers add to it. */
	public List<XmlControlDBD> getDBDCONTROL() {
		if (dbdcontrol == null) {
			dbdcontrol = new ArrayList<XmlControlDBD>();
		}
		return dbdcontrol;
	}
}
