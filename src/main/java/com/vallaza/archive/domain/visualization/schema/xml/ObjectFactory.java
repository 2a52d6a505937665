/*
 * Lets JAXB create Resources, Field, FieldList, JdbcTable and Schema instances through the
 * XmlRegistry mark; each method returns a new default-constructed object on every call.
 */
package com.vallaza.archive.domain.visualization.schema.xml;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	 public Resources createResources() {
	        return new Resources();
	  }
	 
	 public Field createField() {
		 return new Field();
	 }

	 public FieldList createFieldList() {
		return new FieldList();
	 }
	 
	 public JdbcTable createJdbcTable() {
		 return new JdbcTable();
	 }
	 
	 
	 public Schema createSchema() {
		 return new Schema();
	 }
	
}
