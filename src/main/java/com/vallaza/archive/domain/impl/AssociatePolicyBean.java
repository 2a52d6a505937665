/*
 * Holds one record of paired ids and names for a pfv, a meta application, an entity, an entity
 * table, a meta table, a policy and a retention column. It also keeps audit user ids, an
 * expression string, a selection id, an entity-policy id and a deleted flag. Each method gets or
 * sets one field with no validation, so an id and its name can disagree unless callers keep them
 * in step.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class AssociatePolicyBean extends DomainImpl {

	/**
	 * Each int id reads 0 until set, and each name reads null until set.
	 */
	private int pfvId;
	private String pfvName;
	private int metaApplicationId;
	private String metaApplicationName;
	private int entityId;
	private String entityName;
	private int entityTableId;
	private String entityTableName;
	private int policyId;
	private String policyName;
	/**
	 * Stands apart from the other ids; nothing here copies it into them or from them.
	 */
	private int selectedId;
		
	private int retentionColumnId;
	private String retentionColumnName;
	/**
	 * Audit user ids held as ints, set and read only through their accessors.
	 */
	private int  createdByAMUID;
	private int  lastUpdatedByAMUID;

	private int metaTableId;
	private String metaTableName;
	private int entityPolicyId;
	/**
	 * The field is named isDeleted, but its accessors are isDeleted() and setDeleted(), which
	 * JavaBeans introspection reports as a property called deleted; it starts false.
	 */
	private boolean isDeleted;
	
	/**
	 * Stored as given; nothing in this class parses or checks the text.
	 */
	private String expression;

	public boolean isDeleted() {
		return isDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		// The parameter has the same name as the field, so this.isDeleted is needed to assign the
		// field instead of the parameter.
		this.isDeleted = isDeleted;
	}
	/**
	 * @return the entityPolicyId
	 */
	public int getEntityPolicyId() {
		return entityPolicyId;
	}
	/**
	 * @param entityPolicyId the entityPolicyId to set
	 */
	public void setEntityPolicyId(int entityPolicyId) {
		this.entityPolicyId = entityPolicyId;
	}
	public int getCreatedByAMUID() {
		return createdByAMUID;
	}
	public void setCreatedByAMUID(int createdByAMUID) {
		this.createdByAMUID = createdByAMUID;
	}
	public int getLastUpdatedByAMUID() {
		return lastUpdatedByAMUID;
	}
	public void setLastUpdatedByAMUID(int lastUpdatedByAMUID) {
		this.lastUpdatedByAMUID = lastUpdatedByAMUID;
	}
	public int getRetentionColumnId() {
		return retentionColumnId;
	}
	public void setRetentionColumnId(int retentionColumnId) {
		this.retentionColumnId = retentionColumnId;
	}
	public String getRetentionColumnName() {
		return retentionColumnName;
	}
	public void setRetentionColumnName(String retentionColumnName) {
		this.retentionColumnName = retentionColumnName;
	}
	public int getPfvId() {
		return pfvId;
	}
	public void setPfvId(int pfvId) {
		this.pfvId = pfvId;
	}
	public String getPfvName() {
		return pfvName;
	}
	public void setPfvName(String pfvName) {
		this.pfvName = pfvName;
	}
	public int getMetaApplicationId() {
		return metaApplicationId;
	}
	public void setMetaApplicationId(int metaApplicationId) {
		this.metaApplicationId = metaApplicationId;
	}
	public String getMetaApplicationName() {
		return metaApplicationName;
	}
	public void setMetaApplicationName(String metaApplicationName) {
		this.metaApplicationName = metaApplicationName;
	}
	public int getEntityId() {
		return entityId;
	}
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	public String getEntityName() {
		return entityName;
	}
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	public int getPolicyId() {
		return policyId;
	}
	public void setPolicyId(int policyId) {
		this.policyId = policyId;
	}
	public String getPolicyName() {
		return policyName;
	}
	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}
	public int getSelectedId() {
		return selectedId;
	}
	public void setSelectedId(int selectedId) {
		this.selectedId = selectedId;
	}
	public int getEntityTableId() {
		return entityTableId;
	}
	public void setEntityTableId(int entityTableId) {
		this.entityTableId = entityTableId;
	}
	public String getEntityTableName() {
		return entityTableName;
	}
	public void setEntityTableName(String entityTableName) {
		this.entityTableName = entityTableName;
	}
	public int getMetaTableId() {
		return metaTableId;
	}
	public void setMetaTableId(int metaTableId) {
		this.metaTableId = metaTableId;
	}
	public String getMetaTableName() {
		return metaTableName;
	}
	public void setMetaTableName(String metaTableName) {
		this.metaTableName = metaTableName;
	}
	/**
	 * @return the expression
	 */
	public String getExpression() {
		return expression;
	}
	/**
	 * @param expression the expression to set
	 */
	public void setExpression(String expression) {
		this.expression = expression;
	}
	
	
}
