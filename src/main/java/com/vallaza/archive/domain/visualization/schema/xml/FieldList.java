package com.vallaza.archive.domain.visualization.schema.xml;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the repeated field elements of one fieldList element, in document order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fieldList", propOrder = {
    "fields"
})
public class FieldList {

    // The element name is singular while the field is plural.
    @XmlElement(name = "field")
    private List<Field> fields;

	/**
	 * Returns the stored list itself, not a copy.
	 */
	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}
}
