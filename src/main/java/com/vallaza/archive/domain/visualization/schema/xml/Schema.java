package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * No name is given, so the root element name comes from the class name as "schema".
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "schema", propOrder = {
		"xmlns",
		"version",
		"itemGroups",
	    "resources"
})
public class Schema {

// Mapped as an ordinary string attribute named xmlns and kept with no checking.
@XmlAttribute
private String xmlns;

@XmlAttribute	
private String version;

// With field access, renaming this field or resources changes the element name and must be matched
// in propOrder.
@XmlElement
private ItemGroups itemGroups;

@XmlElement
private Resources resources;

/**
 * @return the xmlns
 */
public String getXmlns() {
	return xmlns;
}

/**
 * @param xmlns the xmlns to set
 */
public void setXmlns(String xmlns) {
	this.xmlns = xmlns;
}


/**
 * @return the version
 */
public String getVersion() {
	return version;
}

/**
 * @param version the version to set
 */
public void setVersion(String version) {
	this.version = version;
}

/**
 * @return the resources
 */
public Resources getResources() {
	return resources;
}

/**
 * @param resources the resources to set
 */
public void setResources(Resources resources) {
	this.resources = resources;
}

/**
 * @return the itemGroups
 */
public ItemGroups getItemGroups() {
	return itemGroups;
}

/**
 * @param itemGroups the itemGroups to set
 */
public void setItemGroups(ItemGroups itemGroups) {
	this.itemGroups = itemGroups;
}

/**
 * Builds a string of all fields by reflection.
 * @see java.lang.Object#toString()
 */
@Override
public String toString() {
	// Lists every field by reflection, and nested resources and item groups appear through their
	// own toString.
	return ReflectionToStringBuilder.toString(this);
}
	
}
