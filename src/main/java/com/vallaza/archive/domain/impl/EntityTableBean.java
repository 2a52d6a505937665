/*
 * Mutable description of one table in an entity: its id, name, description, schema and parent
 * table id, the select, insert and delete statements for it, meta table and entity ids and names,
 * insert and delete order, and a count. Identity rests on gId alone: equals and hashCode both read
 * only that field, so beans with the same id count as duplicates in hash sets and maps whatever
 * their other fields hold. getIdString turns the id into text, prefixing "M" for negative ids.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class EntityTableBean extends DomainImpl {

	private int gId;
	private String gName;
	private String gDesc;
	private String gSchema;
	private int gParentEntityTableId;
	private String gSelectSourceStmt;
	private String insertStmt;
	private String gDeleteSourceStmt;
	private int metaTableId;
	private int entityId;
	/**
	 * insertOrder and deleteOrder are separate ints; nothing here ties one to the other.
	 */
	private int insertOrder;
	private int deleteOrder;
	private String entityName;
	private String metaTableName;
	private int entityTableCount;
	
	public int getDeleteOrder() {
		return deleteOrder;
	}

	public void setDeleteOrder(int deleteOrder) {
		this.deleteOrder = deleteOrder;
	}

	public int getInsertOrder() {
		return insertOrder;
	}

	public void setInsertOrder(int insertOrder) {
		this.insertOrder = insertOrder;
	}

	

	public int getMetaTableId() {
		return metaTableId;
	}

	public void setMetaTableId(int metaTableId) {
		this.metaTableId = metaTableId;
	}

	public int getId() {
		return gId;
	}

	/**
	 * Negative ids are negated and prefixed: -3 gives "M3", while 3 gives "3".
	 */
	public String getIdString() {
		int id = 0;
		id = getId();
		String idStr = "";
		if (id < 0) {
			id = id * -1;
			idStr = "M" + id;
		} else {
			idStr = "" + id;
		}
		return idStr;
	}

	/**
	 * Changing the id changes both equals and hashCode, so re-setting it on a bean already held in
	 * a hash set, or used as a map key, leaves the bean filed under its old hash.
	 */
	public void setId(int pId) {
		gId = pId;
	}

	public String getName() {
		return gName;
	}

	public void setName(String pName) {
		gName = pName;
	}

	public String getDesc() {
		return gDesc;
	}

	public void setDesc(String pDesc) {
		gDesc = pDesc;
	}

	public String getSchema() {
		return gSchema;
	}

	public void setSchema(String pSchema) {
		gSchema = pSchema;
	}

	public int getParentEntityTableId() {
		return gParentEntityTableId;
	}

	public void setParentEntityTableId(int pParentEntityTableId) {
		gParentEntityTableId = pParentEntityTableId;
	}

	public String getSelectSourceStmt() {
		return gSelectSourceStmt;
	}

	public void setSelectSourceStmt(String pSelectSourceStmt) {
		gSelectSourceStmt = pSelectSourceStmt;
	}

	public String getInsertStmt() {
		return insertStmt;
	}

	public void setInsertStmt(String pInsertDestinationStmt) {
		insertStmt = pInsertDestinationStmt;
	}

	public String getDeleteSourceStmt() {
		return gDeleteSourceStmt;
	}

	public void setDeleteSourceStmt(String pDeleteSourceStmt) {
		gDeleteSourceStmt = pDeleteSourceStmt;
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

	
	public String getMetaTableName() {
		return metaTableName;
	}

	public void setMetaTableName(String metaTableName) {
		this.metaTableName = metaTableName;
	}

	
	public int getEntityTableCount() {
		return entityTableCount;
	}

	public void setEntityTableCount(int entityTableCount) {
		this.entityTableCount = entityTableCount;
	}

	/**
	 * Derived from gId only, as 31 * 1 + gId, so id 5 hashes to 36; this matches equals, keeping
	 * equal beans in the same hash bucket.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + gId;
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
	        return true;
	    if(obj == null)
	        return false;
	    // Uses getClass rather than instanceof, so a subclass instance never equals an
	    // EntityTableBean, even with the same id.
	    if(getClass() != obj.getClass())
	        return false;
	    EntityTableBean other = (EntityTableBean) obj;
	    if(this.gId != other.gId)
	        return false;
	    return true;
	}
}
