/*
 * Declares no fields, so JAXB maps it to an element with no content.
 */
package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class JoinedJdbcTable {
	
}
