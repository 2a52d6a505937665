/*
 * Holds the form state for associating roles with partitions and passes reads and writes to two
 * DAOs. The DAOs come from AMBeanFactory when the object is built. The parameterised lookups, such
 * as getPartitionList(entityId, repId) and getEntityNamesBasedOnRepId(repId), query a DAO and
 * store the result in the matching list field. The plain getters then return that same list. The
 * insert, update and delete methods pass each bean or id straight to the DAO and keep no state of
 * their own.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebAssociatePolicyDAO;
import com.vallaza.archive.dao.ArchiveWebAssociateRoleDAO;
import com.vallaza.archive.domain.impl.AssociatePolicyBean;
import com.vallaza.archive.domain.impl.AssociateRoleBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;

public class AssociateRoleToPartitionCommand {


	/**
	 * Starts as an empty list so the getter never returns null before a lookup. The setter or
	 * getPartitionList(entityId, repId) can replace it.
	 */
	private List<AssociateRoleBean> partitionList = new ArrayList<AssociateRoleBean>();
	private List<AssociateRoleBean> availablePartitionList = new ArrayList<AssociateRoleBean>();
	/**
	 * Unlike the list fields, this starts as null, so callers must handle a null array until the
	 * setter is called.
	 */
	private String selectedPartitionList[];
	private List<AssociateRoleBean> entityNamesList = new ArrayList<AssociateRoleBean>();
	/**
	 * Both DAOs are looked up from AMBeanFactory by name when the object is built, so building a
	 * command needs the factory to be ready.
	 */
	ArchiveWebAssociatePolicyDAO associatePolicyDao=(ArchiveWebAssociatePolicyDAO)AMBeanFactory.get("associatePolicyDAO");
	ArchiveWebAssociateRoleDAO associateRoleDao=(ArchiveWebAssociateRoleDAO)AMBeanFactory.get("associateRoleDAO");
	private List<AssociateRoleBean> rolesAssigned=new ArrayList<AssociateRoleBean>();
	private List<AssociateRoleBean> roleNamesList=new ArrayList<AssociateRoleBean>();
	private int countRole;
	private List<Integer> listint = new ArrayList<Integer>();
	
	
	public List<Integer> getListint() {
		return listint;
	}

	public void setListint(List<Integer> listint) {
		this.listint = listint;
	}

	/**
	 * The -1 ids and empty names mark "nothing chosen yet"; nothing in this class checks them
	 * before passing ids to the DAOs.
	 */
	private int partitionId = -1; 
	private String partitionName = "";
	private int repId = -1; 
	private String repName = "";
	private int entityId = -1; 
	private String entityName = "";

	public String submitType;

	public AssociateRoleToPartitionCommand() {}

	public void setPartitionList(List<AssociateRoleBean> partitionList) {
		this.partitionList = partitionList;
	}

	public List<AssociateRoleBean> getPartitionList() {
		return partitionList;
	}

	/**
	 * Overwrites partitionList with the DAO result, so a later call to getPartitionList() returns
	 * the partitions for the last entityId and repId pair asked for.
	 */
	public List<AssociateRoleBean> getPartitionList(int entityId, int repId) throws Exception {
		setPartitionList(associateRoleDao.getPartitions(entityId, repId));
		return partitionList;
	}

	public void setPartitionId(int partitionId){
		this.partitionId = partitionId;
	}

	public int getPartitionId(){
		return partitionId;
	}

	public void setPartitionName(String partitionName){
		this.partitionName = partitionName;
	}

	public String getPartitionName(){
		return partitionName;
	}

	public void setEntityId(int entityId){
		this.entityId = entityId;
	}

	public int getEntityId(){
		return entityId;
	}

	//entity names populating based on rep Id.
	public List<AssociateRoleBean> getEntityNamesBasedOnRepId(int repId) throws Exception{ 
		// Replaces entityNamesList through its setter, so getEntityNamesList() then returns these
		// names for the given repId.
		setEntityNamesList(associateRoleDao.getAllEnitytyNamesBasedOnRepId(repId));
		return entityNamesList;
	}

	public void setEntityName(String entityName){
		this.entityName = entityName;
	}

	public String getEntityName(){
		return entityName;
	}

	public void setEntityNamesList(List<AssociateRoleBean> entityNamesList) {
		this.entityNamesList = entityNamesList;
	}

	public List<AssociateRoleBean> getEntityNamesList() {
		return entityNamesList;
	}

	/**
	 * Help text comes from the policy DAO, not the role DAO, even though this command works on
	 * roles.
	 */
	public String getHelpRecord(final String windowName) {
		return associatePolicyDao.getHelpRecord(windowName);
	}
	public void setSubmitType(String submitType) {

		this.submitType = submitType;
	}

	public String getSubmitType() {

		return this.submitType;
	}
	public void setRepId(int repId){
		this.repId = repId;
	}

	public int getRepId(){
		return repId;
	}

	public void setRepName(String repName){
		this.repName = repName;
	}

	public String getRepName(){
		return repName;
	}

	public List<AssociateRoleBean> getRolesAssigned() {
		return rolesAssigned;
	}
	
	/**
	 * Unlike the no-argument getter, this returns the DAO result directly and leaves the
	 * rolesAssigned field unchanged.
	 */
	public List<AssociateRoleBean> getRolesAssigned(int entityId,int repId) {
		return associateRoleDao.getPartitionRoleDetails(entityId,repId);
	}

	public void setRolesAssigned(List<AssociateRoleBean> rolesAssigned) {
		this.rolesAssigned = rolesAssigned;
	}

	public void setRoleNamesList(List<AssociateRoleBean> roleNamesList) {
		this.roleNamesList = roleNamesList;
	}

	public List<AssociateRoleBean> getRoleNamesList() {
		return roleNamesList;
	}
	
	public void setCountRole(int countRole) {
		this.countRole = countRole;
	}

	public int getCountRole() {
		return countRole;
	}
	
	/**
	 * Each write method delegates one-to-one to a DAO and passes any DAO exception on to the
	 * caller.
	 */
	public void insertAssociateRole(AssociateRoleBean associateRoleBeanObj) throws Exception {
		associateRoleDao.insertAssociatePartitionRole(associateRoleBeanObj);
	}
	
	public void updatetAssociatedPartitionRole(AssociateRoleBean associateRoleBeanObj) throws Exception {
		associateRoleDao.updateAssociatePartitionRole(associateRoleBeanObj);
	}
	
	/**
	 * Policy updates go through associatePolicyDao; every other write in this class uses
	 * associateRoleDao.
	 */
	public void updateAsoociatePolicy(AssociatePolicyBean associatePolicyBeanObj) {
		associatePolicyDao.updateAsoociatePolicy(associatePolicyBeanObj);
	}
	/**
	 * Removes one association by its own entity-role id, not by the entity or partition id.
	 */
	public void deleteAssociatedPartitionRole(int entityRoleId) {
		associateRoleDao.deleteAssociatedPartitionRole( entityRoleId);
	}
	
	public void setAvailablePartitionList(List<AssociateRoleBean> availablePartitionList) {
		this.availablePartitionList = availablePartitionList;
	}
	
	public List<AssociateRoleBean> getAvailablePartitionList() {
		return availablePartitionList;
	}
	
	public void setSelectedPartitionList(String[] selectedPartitionList) {
		this.selectedPartitionList = selectedPartitionList;
	}
	
	public String[] getSelectedPartitionList() {
		return selectedPartitionList;
	}
	
	/**
	 * Passes the database connection details through to the DAO unchanged and returns its String
	 * result as is.
	 */
	public String getAssociatedPartitions(String dbHost, String dbPort, String dbSID, String dbAppsUserName, String ilmUserName)
	{
		
		return associateRoleDao.getAssociatedPartitions(dbHost, dbPort, dbSID, dbAppsUserName, ilmUserName);
	}
	
	
}
