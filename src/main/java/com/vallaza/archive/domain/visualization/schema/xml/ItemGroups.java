/*
 * Wraps the list of itemGroup children for JAXB, which fills and reads the private list directly
 * through field access.
 */
package com.vallaza.archive.domain.visualization.schema.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the repeated itemGroup elements of one itemGroups element, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemGroups", propOrder = {
    "itemGroups"
})
public class ItemGroups {

    // A null or empty list produces no itemGroup elements in the output.
    @XmlElement(name = "itemGroup")
    private List<ItemGroup> itemGroups;

	public void setItemGroups(List<ItemGroup> itemGroups) {
		this.itemGroups = itemGroups;
	}
}
