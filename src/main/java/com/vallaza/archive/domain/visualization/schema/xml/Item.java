package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * One item of an item group: a field offered to report users. resourceId points at the field it
 * shows ("resource.table.field"). All values are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "item", propOrder = {
    "id",
    "label",
    "description",
    "resourceId"
})
public class Item {

    @XmlAttribute(name = "id")
    private String id;

    @XmlAttribute(name = "label")
    private String label;

    @XmlAttribute(name = "description")
    private String description;

    @XmlAttribute(name = "resourceId")
    private String resourceId;

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
