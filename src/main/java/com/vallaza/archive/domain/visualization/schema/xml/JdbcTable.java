package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Holds pointer to the JDBC data source
 * Contains the table name
 * Contains a list of fields
 * Optionally contains a list of other tables to join to
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jdbcTable", propOrder = {
    "id",
    "datasourceId",
    "tableName",
    "fieldList",
    "joinInfo",
    "joinedDataSetList"
})
public class JdbcTable {

	// unique id for each resource ( table )
    @XmlAttribute(name = "id")
    private String id;
    
    // With field access, JAXB binds these fields directly, so the name values here fix the XML
    // format. A renamed field must also be renamed in propOrder, or JAXB rejects the class.
    @XmlAttribute(name = "datasourceId")
    private String datasourceId;
    
    @XmlAttribute(name = "tableName")
    private String tableName;
    
    // Stays null when the XML has no fieldList element.
    @XmlElement(name = "fieldList")
    private FieldList fieldList;
    
    // No name is given, so the element names default to the field names joinInfo and
    // joinedDataSetList. Renaming either field changes the XML it reads and writes.
    @XmlElement
    private JoinInfo joinInfo;
    
    @XmlElement
    private JoinedDataSetList joinedDataSetList;

	public JoinInfo getJoinInfo() {
		return joinInfo;
	}

	public void setJoinInfo(JoinInfo joinInfo) {
		this.joinInfo = joinInfo;
	}

	public JoinedDataSetList getJoinedDataSetList() {
		return joinedDataSetList;
	}

	public void setJoinedDataSetList(JoinedDataSetList joinedDataSetList) {
		this.joinedDataSetList = joinedDataSetList;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDatasourceId() {
		return datasourceId;
	}

	public void setDatasourceId(String datasourceId) {
		this.datasourceId = datasourceId;
	}

	/**
	 * Retrieves internal table name val.
	 * @return internal tableName val.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * Sets internal table name val.
	 * @param tableName
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Retrieves internal field list.
	 * @return FieldList
	 */
	public FieldList getFieldList() {
		return fieldList;
	}

	/**
	 * Sets internal field list.
	 * @param fieldList
	 */
	public void setFieldList(FieldList fieldList) {
		this.fieldList = fieldList;
	}

	/**
	 * Builds a string of all fields by reflection.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Lists every field by reflection, and nested objects appear through their own toString.
		return ReflectionToStringBuilder.toString(this);
	}
}
