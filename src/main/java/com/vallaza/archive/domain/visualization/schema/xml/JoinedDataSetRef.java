package com.vallaza.archive.domain.visualization.schema.xml;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Has no JAXB annotations, so the default public-member access binds joinString through its getter
 * and setter as a child element named joinString.
 */
public class JoinedDataSetRef {

	private String joinString;

	/**
	 * @return the joinString
	 */
	public String getJoinString() {
		return joinString;
	}

	/**
	 * @param joinString the joinString to set
	 */
	public void setJoinString(String joinString) {
		this.joinString = joinString;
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
