package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * The root of a join: referenceId names the jdbcTable resource the join starts from, alias the
 * name join strings use for it. Both are attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "joinInfo", propOrder = {
    "alias",
    "referenceId"
})
public class JoinInfo {

    @XmlAttribute(name = "alias")
    private String alias;

    @XmlAttribute(name = "referenceId")
    private String referenceId;

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setReferenceId(String referenceId) {
		this.referenceId = referenceId;
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}
}
