/*
 * Data holder linking an entity to a meta table, with the table's name, schema and a where clause,
 * plus getIdString, which renders entityRefTableId as text.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

public class EntityRefTableBean extends DomainImpl
{
	/**
	 * The fields are public, so code can assign them directly and bypass the setters; both routes
	 * change the same state.
	 */
	public int entityId;
	public int entityRefTableId;
	public int metaTableId;
	public String metaTableName;
	public String whereClause;
	public String schemaName;

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getMetaTableName() {
		return metaTableName;
	}

	public void setMetaTableName(String metaTableName) {
		this.metaTableName = metaTableName;
	}

	public int getEntityId()
	{
		return this.entityId;
	}
	public void setEntityId(int entityId)
	{
		this.entityId=entityId;
	}
	public int getEntityRefTableId()
	{
		return this.entityRefTableId;
	}
	public void setEntityRefTableId(int entityRefTableId)
	{
		this.entityRefTableId=entityRefTableId;
	}
	public int getMetaTableId()
	{
		return this.metaTableId;
	}
	public void setMetaTableId(int metaTAbleId)
	{
		this.metaTableId=metaTAbleId;
	}
	public String getWhereClause()
	{
		return this.whereClause;
	}
	public void setWhereClause(String whereClause)
	{
		this.whereClause=whereClause;
	}
	/**
	 * Negative ids become "M" followed by the absolute value, and others become plain digits: -12
	 * gives "M12", 12 gives "12" and 0 gives "0".
	 */
	public String getIdString()
	{
		int id = 0;
		id = getEntityRefTableId();
		String idStr = "";
		if (id < 0)
		{
			id = id * -1;
			idStr = "M" + id;
		}
		else
		{
			idStr = "" + id;
		}
		return idStr;
	}
}
