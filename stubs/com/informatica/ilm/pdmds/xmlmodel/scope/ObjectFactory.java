/*
 * Stand-in for the mapping generator's XML model factory (package com.informatica.ilm.pdmds.xmlmodel.scope).
 * Not the real product: creates the JAXB beans of this package.
 */
package com.informatica.ilm.pdmds.xmlmodel.scope;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ObjectFactory() {
	}

	public XmlAssignmentParameter createXmlAssignmentParameter() {
		return new XmlAssignmentParameter();
	}

	public XmlConnection createXmlConnection() {
		return new XmlConnection();
	}

	public XmlControlAttribute createXmlControlAttribute() {
		return new XmlControlAttribute();
	}

	public XmlControlDBD createXmlControlDBD() {
		return new XmlControlDBD();
	}

	public XmlControlGlobal createXmlControlGlobal() {
		return new XmlControlGlobal();
	}

	public XmlControlSource createXmlControlSource() {
		return new XmlControlSource();
	}

	public XmlPdmds createXmlPdmds() {
		return new XmlPdmds();
	}

	public XmlPlan createXmlPlan() {
		return new XmlPlan();
	}

	public XmlProject createXmlProject() {
		return new XmlProject();
	}

	public XmlSource createXmlSource() {
		return new XmlSource();
	}

	public XmlSourceField createXmlSourceField() {
		return new XmlSourceField();
	}

	public XmlSourceFieldAttribute createXmlSourceFieldAttribute() {
		return new XmlSourceFieldAttribute();
	}

	public XmlSourceGroup createXmlSourceGroup() {
		return new XmlSourceGroup();
	}

	public XmlSourceMetadataExtension createXmlSourceMetadataExtension() {
		return new XmlSourceMetadataExtension();
	}
}
