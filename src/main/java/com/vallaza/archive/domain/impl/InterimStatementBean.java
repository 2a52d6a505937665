/*
 * Holds one SQL statement entry: its cross-reference and statement ids, the SQL text, a literal, a
 * parameter list and an integer flag. Accessors store and return values unchanged, and isPrimary
 * and isSecondary read the flag through its getter.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

import java.util.List;

public class InterimStatementBean extends DomainImpl {
	/**
	 * Compared by isPrimary and isSecondary; a flag of 2, for example, makes both return false.
	 */
	private final static int PRIMARY = 0;
	private final static int SECONDARY = 1;
	private long sqlXrefMappingId;
	private long metaSqlStatementId;
	private String sqlStatement;
	private String literal;
	/**
	 * Reads 0 until set, so a new bean already reports isPrimary() as true.
	 */
	private int primarySecondaryFlag;
	private List<String> params;

	public String getLiteral() {
		return literal;
	}

	public void setLiteral(String literal) {
		this.literal = literal;
	}

	public long getMetaSqlStatementId() {
		return metaSqlStatementId;
	}

	public void setMetaSqlStatementId(long metaSqlStatementId) {
		this.metaSqlStatementId = metaSqlStatementId;
	}

	public List<String> getParams() {
		return params;
	}

	/**
	 * Keeps the caller's list reference, so later edits to that list show through getParams.
	 */
	public void setParams(List<String> params) {
		this.params = params;
	}

	public int getPrimarySecondaryFlag() {
		return primarySecondaryFlag;
	}

	public void setPrimarySecondaryFlag(int primarySecondaryFlag) {
		this.primarySecondaryFlag = primarySecondaryFlag;
	}

	public String getSqlStatement() {
		return sqlStatement;
	}

	public void setSqlStatement(String sqlStatement) {
		this.sqlStatement = sqlStatement;
	}

	public boolean isPrimary() {
		if (getPrimarySecondaryFlag() == PRIMARY)
			return true;
		return false;
	}

	public boolean isSecondary() {
		if (getPrimarySecondaryFlag() == SECONDARY)
			return true;
		return false;
	}

	public long getSqlXrefMappingId() {
		return sqlXrefMappingId;
	}

	public void setSqlXrefMappingId(long sqlXrefMappingId) {
		this.sqlXrefMappingId = sqlXrefMappingId;
	}

}
