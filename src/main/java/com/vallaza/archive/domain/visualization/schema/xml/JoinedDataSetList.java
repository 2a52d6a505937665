/*
 * Wraps a list of JoinedDataSetRef entries for JAXB, which binds through the field rather than the
 * getter and setter.
 */
package com.vallaza.archive.domain.visualization.schema.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "joinedDataSetList", propOrder = {
    "joinedDataSetRefs"
})
public class JoinedDataSetList {

    // Each repeated joinedDataSetRef child element maps to one entry in this list; the field
    // starts null and setJoinedDataSetRefs stores the caller's list itself, not a copy.
    @XmlElement(name = "joinedDataSetRef")
    private List<JoinedDataSetRef> joinedDataSetRefs;

	/**
	 * @return the joinedDataSetRefs
	 */
	public List<JoinedDataSetRef> getJoinedDataSetRefs() {
		return joinedDataSetRefs;
	}

	/**
	 * @param joinedDataSetRefs the joinedDataSetRefs to set
	 */
	public void setJoinedDataSetRefs(List<JoinedDataSetRef> joinedDataSetRefs) {
		this.joinedDataSetRefs = joinedDataSetRefs;
	}
}
