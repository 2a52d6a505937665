package com.vallaza.archive.domain.visualization.schema.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Holds the repeated jdbcTable elements directly under one resources element, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "resources", propOrder = {
    "jdbcTable"
})
public class Resources {

    // The element name stays singular although the field is a list. Renaming the field also needs
    // the same change in propOrder above.
    @XmlElement(name = "jdbcTable")
    private List<JdbcTable> jdbcTable;

	/**
	 * @return the jdbcTable
	 */
	public List<JdbcTable> getJdbcTable() {
		// Returns the stored list itself, so changes made through it alter this object.
		return jdbcTable;
	}

	/**
	 * @param jdbcTable the jdbcTable to set
	 */
	public void setJdbcTable(List<JdbcTable> jdbcTable) {
		this.jdbcTable = jdbcTable;
	}

	 /**
     * Builds a string of all fields by reflection.
     * 
     * @see java.lang.Object#toString()
     */
	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this); 
	}
}
