package com.vallaza.domain.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * An archive or restore definition (AM_ARCHIVE_DEFINITIONS) as a job runs it: its source and
 * destination repositories with their platforms, and their attribute values keyed by attribute name
 * (JDBC_URL, APPS_USERNAME, STAGING_USERNAME, USE_STAGING, ...).
 */
public class DefinitionBean extends DomainImpl {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;
	private int processId;
	private int sourceRepositoryId;
	private int sourcePlatformId;
	private int destinationRepositoryId;
	private int destinationPlatformId;
	private Map<String, RepositoryAttributeBean> sourceRepositoryAttributes;
	private Map<String, RepositoryAttributeBean> destinationRepositoryAttributes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public int getProcessId() {
		return processId;
	}

	public void setProcessId(int processId) {
		this.processId = processId;
	}

	public int getSourceRepositoryId() {
		return sourceRepositoryId;
	}

	public void setSourceRepositoryId(int sourceRepositoryId) {
		this.sourceRepositoryId = sourceRepositoryId;
	}

	public int getSourcePlatformId() {
		return sourcePlatformId;
	}

	public void setSourcePlatformId(int sourcePlatformId) {
		this.sourcePlatformId = sourcePlatformId;
	}

	public int getDestinationRepositoryId() {
		return destinationRepositoryId;
	}

	public void setDestinationRepositoryId(int destinationRepositoryId) {
		this.destinationRepositoryId = destinationRepositoryId;
	}

	public int getDestinationPlatformId() {
		return destinationPlatformId;
	}

	public void setDestinationPlatformId(int destinationPlatformId) {
		this.destinationPlatformId = destinationPlatformId;
	}

	public Map<String, RepositoryAttributeBean> getSourceRepositoryAttributes() {
		return sourceRepositoryAttributes;
	}

	public void setSourceRepositoryAttributes(Map<String, RepositoryAttributeBean> sourceRepositoryAttributes) {
		this.sourceRepositoryAttributes = sourceRepositoryAttributes;
	}

	public Map<String, RepositoryAttributeBean> getDestinationRepositoryAttributes() {
		return destinationRepositoryAttributes;
	}

	public void setDestinationRepositoryAttributes(Map<String, RepositoryAttributeBean> destinationRepositoryAttributes) {
		this.destinationRepositoryAttributes = destinationRepositoryAttributes;
	}

	/**
	 * The source attribute stored under attributeName (the map key, as the DAOs put it), or null
	 * when there is none or no attributes were set.
	 */
	public RepositoryAttributeBean getSourceRepositoryAttribute(String attributeName) {
		return lookup(sourceRepositoryAttributes, attributeName);
	}

	/**
	 * The destination attribute stored under attributeName, or null when there is none or no
	 * attributes were set.
	 */
	public RepositoryAttributeBean getDestinationRepositoryAttribute(String attributeName) {
		return lookup(destinationRepositoryAttributes, attributeName);
	}

	private static RepositoryAttributeBean lookup(Map<String, RepositoryAttributeBean> attributes, String attributeName) {
		if (attributes == null || attributeName == null) {
			return null;
		}
		return attributes.get(attributeName);
	}

	/**
	 * A copy with the same ids and names, and new attribute maps holding copies of the attribute
	 * beans, so changing an attribute value on the copy leaves this definition as it is.
	 */
	public DefinitionBean createCopy() {
		DefinitionBean copy = new DefinitionBean();
		copy.id = id;
		copy.name = name;
		copy.description = description;
		copy.processId = processId;
		copy.sourceRepositoryId = sourceRepositoryId;
		copy.sourcePlatformId = sourcePlatformId;
		copy.destinationRepositoryId = destinationRepositoryId;
		copy.destinationPlatformId = destinationPlatformId;
		copy.sourceRepositoryAttributes = copyAttributes(sourceRepositoryAttributes);
		copy.destinationRepositoryAttributes = copyAttributes(destinationRepositoryAttributes);
		return copy;
	}

	private static Map<String, RepositoryAttributeBean> copyAttributes(Map<String, RepositoryAttributeBean> attributes) {
		if (attributes == null) {
			return null;
		}
		Map<String, RepositoryAttributeBean> copy = new HashMap<String, RepositoryAttributeBean>();
		for (Map.Entry<String, RepositoryAttributeBean> entry : attributes.entrySet()) {
			copy.put(entry.getKey(), entry.getValue() == null ? null : entry.getValue().clone());
		}
		return copy;
	}
}
