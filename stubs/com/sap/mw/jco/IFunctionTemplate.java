/*
 * Stand-in for the SAP Java connector (JCo 2, com.sap.mw.jco): the description of a remote function.
 * Not the real product; see JCO and SapSystem.
 */
package com.sap.mw.jco;

public interface IFunctionTemplate {

	/** A new call of the function with empty parameter lists. */
	JCO.Function getFunction();
}
