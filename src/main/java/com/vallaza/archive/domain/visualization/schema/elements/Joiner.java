package com.vallaza.archive.domain.visualization.schema.elements;

/**
 * Joiner class holds the logic and SQL needed to join tables to one another.  A given Table will
 * hold a Joiner which will in turn know how to join itself to it's child table.
 */
public class Joiner {
	private Table parent;
	private Table child;
	
	private Column childConstraint;
	private Column parentConstraint;
	
	
	public void setParentTable(Table table) { this.parent=table; }
	public void setChildTable(Table table) { this.child=table; } 
	
	/**
	 * Replaces any earlier column, so each side holds only one constraint column.
	 */
	public void addChildConstraint(Column col) { this.childConstraint=col; }
	public void addParentConstraint(Column col) { this.parentConstraint=col; }
	
	/**
	 * Needs both tables and both constraint columns set, or it throws NullPointerException. Child
	 * ORDERS alias o, parent alias c, and columns ID and CUST_ID give " join ORDERS o on (c.ID ==
	 * o.CUST_ID)".
	 */
	public String getJoinString() {
		StringBuilder str = new StringBuilder();
		str.append(" join ");
		str.append(child.getNormalizedName());
		str.append(" ");
		str.append(child.getNormalizedAlias());
		str.append(" on ");
		str.append("(");
		str.append(parent.getNormalizedAlias()).append(".").append(parentConstraint.getName());
		str.append(" == ");
		str.append(child.getNormalizedAlias()).append(".").append(childConstraint.getName());
		str.append(")");
		
		return str.toString();
	}
	
	/**
	 * Uses getAlias rather than the normalized alias used in getJoinString. The result already
	 * begins with " WHERE ".
	 */
	public String getWhereString() {
		StringBuilder str = new StringBuilder();
		str.append(" WHERE ");
		str.append(parent.getAlias()).append(".").append(parentConstraint.getName());
		str.append(" == ");
		str.append(child.getAlias()).append(".").append(childConstraint.getName());
		return str.toString();
	}
	
	
}
