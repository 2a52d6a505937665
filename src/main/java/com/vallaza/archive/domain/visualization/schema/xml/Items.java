package com.vallaza.archive.domain.visualization.schema.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the repeated item elements of one items element, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "items", propOrder = {
    "items"
})
public class Items {

    @XmlElement(name = "item")
    private List<Item> items;

	public void setItems(List<Item> items) {
		this.items = items;
	}
}
