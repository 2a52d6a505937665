package com.vallaza.domain.impl;

/**
 * The collection type a nested table column is declared with.
 */
public class NestedTableBean extends DomainImpl {

	private String tableTypeName;

	public String getTableTypeName() {
		return tableTypeName;
	}

}
