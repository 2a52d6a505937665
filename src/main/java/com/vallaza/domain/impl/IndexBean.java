package com.vallaza.domain.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * An index: its name, uniqueness rule (UNIQUE or NONUNIQUE) and column names in index order.
 */
public class IndexBean extends DomainImpl {

	private String indexName;
	private String uniqueRule;
	private List<String> indexColumns = new ArrayList<String>();

	public String getIndexName() {
		return indexName;
	}

	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getUniqueRule() {
		return uniqueRule;
	}

	public void setUniqueRule(String uniqueRule) {
		this.uniqueRule = uniqueRule;
	}

	public List<String> getIndexColumns() {
		return indexColumns;
	}

	public void setIndexColumns(List<String> indexColumns) {
		this.indexColumns = indexColumns;
	}

}
