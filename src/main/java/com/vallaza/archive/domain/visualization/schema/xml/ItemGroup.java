/*
 * Maps one itemGroup element for JAXB: with field access JAXB reads and writes the private fields
 * directly, so the accessors serve only Java callers, and toString prints every field by
 * reflection.
 */
package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * A group of items, one per table: id, description and resourceId (the resource its items come
 * from) are attributes, the items a child element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemGroup", propOrder = {
    "id",
    "description",
    "resourceId",
    "items"
})
public class ItemGroup {

    // Each attribute field left null is left out of the marshalled element.
    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "description")
    private String description;

    @XmlAttribute(name = "resourceId")
    private String resourceId;

    // A null value leaves the items child element out of the output.
    @XmlElement(name = "items")
    private Items items;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setItems(Items items) {
		this.items = items;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
