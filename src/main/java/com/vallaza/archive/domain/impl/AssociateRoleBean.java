package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

import java.util.Date;

/**
 * Class to store the details of a role association. It contains attributes like product framework view, application, entity, role, partition etc
 * 
 *
 */
public class AssociateRoleBean extends DomainImpl {

	/**Product Framework View**/
	private int pfvId;
	private String pfvName;

	/**Meta Application**/
	private int metaApplicationId;
	private String metaApplicationName;

	/**Entity**/
	private int entityId;
	private String entityName;

	private int createdByAMUID;
	private int lastUpdatedByAMUID;
	/**
	 * These are Dates here, unlike the String fields of the same names in ArchivePolicyBean.
	 * Nothing checks that the start comes before the end.
	 */
	private Date startDateActive;
	private Date endDateActive;
	private int roleId;
	private String roleName;
	
	/**Repository id**/
	private int repId;	
	/**Partition Id**/
	private int partitionId;
	/**Partition name**/
	private String partitionName;
	
	/**
	 * Defaults to false and changes only through setPartitionSelected.
	 */
	private boolean partitionSelected;
	
	/**Source Connection id**/
	private int SourceConnectonId;
	/**Source connection name**/
	private String SourceConnectionName;
	
	
	
	
	/**
	 * @return the entityRoleId
	 */
	public int getEntityRoleId() {
		return entityRoleId;
	}
	/**
	 * @param entityRoleId the entityRoleId to set
	 */
	public void setEntityRoleId(int entityRoleId) {
		this.entityRoleId = entityRoleId;
	}

	/**
	 * Declared after its accessors; field order has no effect in Java. Defaults to 0 until set.
	 */
	private int entityRoleId;
	
 
	/**
	 * @return the repId
	 */
	public int getRepId() {
		return repId;
	}
	/**
	 * @param repId the repId to set
	 */
	public void setRepId(int repId) {
		this.repId = repId;
	}
	/**
	 * @return the startDateActive
	 */
	public Date getStartDateActive() {
		// Returns the stored Date itself, and the setter keeps the caller's Date. Changing either
		// object changes this bean.
		return startDateActive;
	}
	/**
	 * @param startDateActive the startDateActive to set
	 */
	public void setStartDateActive(Date startDateActive) {
		this.startDateActive = startDateActive;
	}
	/**
	 * @return the endDateActive
	 */
	public Date getEndDateActive() {
		return endDateActive;
	}
	/**
	 * @param endDateActive the endDateActive to set
	 */
	public void setEndDateActive(Date endDateActive) {
		this.endDateActive = endDateActive;
	}
	/**
	 * @return the roleId
	 */
	public int getRoleId() {
		return roleId;
	}
	/**
	 * @param roleId the roleId to set
	 */
	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}
	/**
	 * @return the roleName
	 */
	public String getRoleName() {
		return roleName;
	}
	/**
	 * @param roleName the roleName to set
	 */
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * @return the pfvId
	 */
	public int getPfvId() {
		return pfvId;
	}
	/**
	 * @param pfvId the pfvId to set
	 */
	public void setPfvId(int pfvId) {
		this.pfvId = pfvId;
	}
	/**
	 * @return the pfvName
	 */
	public String getPfvName() {
		return pfvName;
	}
	/**
	 * @param pfvName the pfvName to set
	 */
	public void setPfvName(String pfvName) {
		this.pfvName = pfvName;
	}
	/**
	 * @return the metaApplicationId
	 */
	public int getMetaApplicationId() {
		return metaApplicationId;
	}
	/**
	 * @param metaApplicationId the metaApplicationId to set
	 */
	public void setMetaApplicationId(int metaApplicationId) {
		this.metaApplicationId = metaApplicationId;
	}
	/**
	 * @return the metaApplicationName
	 */
	public String getMetaApplicationName() {
		return metaApplicationName;
	}
	/**
	 * @param metaApplicationName the metaApplicationName to set
	 */
	public void setMetaApplicationName(String metaApplicationName) {
		this.metaApplicationName = metaApplicationName;
	}
	/**
	 * @return the entityId
	 */
	public int getEntityId() {
		return entityId;
	}
	/**
	 * @param entityId the entityId to set
	 */
	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}
	/**
	 * @return the entityName
	 */
	public String getEntityName() {
		return entityName;
	}
	/**
	 * @param entityName the entityName to set
	 */
	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}
	/**
	 * @return the createdByAMUID
	 */
	public int getCreatedByAMUID() {
		return createdByAMUID;
	}
	/**
	 * @param createdByAMUID the createdByAMUID to set
	 */
	public void setCreatedByAMUID(int createdByAMUID) {
		this.createdByAMUID = createdByAMUID;
	}
	/**
	 * @return the lastUpdatedByAMUID
	 */
	public int getLastUpdatedByAMUID() {
		return lastUpdatedByAMUID;
	}
	/**
	 * @param lastUpdatedByAMUID the lastUpdatedByAMUID to set
	 */
	public void setLastUpdatedByAMUID(int lastUpdatedByAMUID) {
		this.lastUpdatedByAMUID = lastUpdatedByAMUID;
	}

	/**
	 * @param partitionId
	 */
	public void setPartitionId(int partitionId){
		// Partition id, partition name and partitionSelected are set independently. Nothing clears
		// the name or the flag when the id changes.
		this.partitionId = partitionId;
	}
	/**
	 * @return partitionId
	 */
	public int getPartitionId(){
		return partitionId;
	}
	/**
	 * @param partitionName
	 */
	public void setPartitionName(String partitionName){
		this.partitionName = partitionName;
	}
	/**
	 * @return partitionName
	 */
	public String getPartitionName(){
		return partitionName;
	}
	/**
	 * @param sourceConnectonId
	 */
	public void setSourceConnectonId(int sourceConnectonId){
		// Bean binding follows the accessor names, so this property is sourceConnectonId as
		// spelled, whatever the field is called.
		this.SourceConnectonId = sourceConnectonId;
	}
	/**
	 * @return sourceConnectonId
	 */
	public int getSourceConnectonId(){
		return SourceConnectonId;
	}
	/**
	 * @param sourceConnectionName
	 */
	public void setSourceConnectionName(String sourceConnectionName){
		this.SourceConnectionName = sourceConnectionName;
	}
	/**
	 * @return sourceConnectionName
	 */
	public String getSourceConnectionName(){
		return SourceConnectionName;
	}
	/**
	 * @param partitionSelected
	 */
	public void setPartitionSelected(boolean partitionSelected){
		this.partitionSelected = partitionSelected;
	}
	/**
	 * @return partitionSelected
	 */
	public boolean isPartitionSelected(){
		return partitionSelected;
	}
	
}
