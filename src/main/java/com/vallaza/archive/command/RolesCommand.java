/*
 * Holds the form state of the role screens and runs role queries and updates through a roles DAO
 * taken from AMBeanFactory. Query methods store their results in fields that the page reads back
 * through getters: getRoles fills rolesList, getRoleDetails fills rolesRecord, getSystemDate fills
 * sysDate, and isRoleExisting caches its answer. The partition flag is static, set once at class
 * load from a system property and shared by every instance.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.ArchiveWebRolesDAO;
import com.vallaza.archive.domain.impl.RolesBean;
import com.vallaza.domain.impl.UserRoleBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.keyvalue.DefaultKeyValue;

public class RolesCommand {
	
	private List<RolesBean> rolesList = new ArrayList<RolesBean>();
	private RolesBean rolesRecord = new RolesBean();
	/**
	 * Submit flags arrive as strings; isSubmitCreate and isSubmitEdit treat only the text true, in
	 * any case, as set.
	 */
	private String submitTypeAdd,
	       			submitTypeEdit,
	       			submitTypeDelete,
	       			submitTypeCancel,
	       			submitTypeCreate,
	       			buttonType,
	       			sysDate;
	
	private  List<UserRoleBean> userRoleBean;
	private boolean isRoleExists;
	private List<DefaultKeyValue> products;
	private boolean subsetMode;
	private List<UserRoleBean> userRoles,allRoles;
	public static final String INFORMIA_ENABLE_ACCESS_LAYER = "informia.enableAccessLayer";
	/**
	 * Static, so a value set through the instance setter applies to every RolesCommand. It
	 * defaults to N and must be declared before the static block, because static initializers run
	 * in textual order and a later initializer would overwrite what the block sets.
	 */
	public static String enableAssignRoleToPartition="N";
	
	
    public String getEnableAssignRoleToPartition() { 
		return enableAssignRoleToPartition;
	}
	public void setEnableAssignRoleToPartition(String enableAssignRoleToPartition) {
		RolesCommand.enableAssignRoleToPartition = enableAssignRoleToPartition;
	}


	/**
	 * Replaceable through setRolesDao, which lets a different DAO be used after construction.
	 */
	ArchiveWebRolesDAO rolesDao=(ArchiveWebRolesDAO)AMBeanFactory.get("rolesDAO");
	
	static {
	// The flag takes the property text itself, so -Dinformia.enableAccessLayer=y leaves it as y,
	// not Y; a missing property or any other value keeps N.
	String enableAccessLayer=System.getProperty(INFORMIA_ENABLE_ACCESS_LAYER);
	if((enableAccessLayer != null) && "Y".equalsIgnoreCase(enableAccessLayer)){
		enableAssignRoleToPartition=enableAccessLayer;
	}
	}

	
	/**
	 * Returns nothing; the list is read back through getRolesList.
	 */
	public void getRoles() throws Exception{
		this.rolesList = rolesDao.getAllRoles();
	}
	
	public RolesBean getRoleDetails(int roleId) throws Exception{
		 this.rolesRecord = rolesDao.getRoleDetails(roleId);
		 return this.rolesRecord;
	}
	
	public boolean isRoleExisting(RolesBean roleBeanObj) {
		// The name is trimmed and lower-cased before the lookup, so a name of " Admin " is checked
		// as admin. The answer is cached in isRoleExists; with a null bean the DAO is not called
		// and the previous cached value, false on a fresh instance, is returned.
		if (roleBeanObj != null){
			this.isRoleExists = rolesDao.isRoleExisting
				(roleBeanObj.getRoleName().trim().toLowerCase());
		} return isRoleExists;			
	}
	
	public void addRole(RolesBean roleBeanObj)  throws Exception{
		rolesDao.addRole(roleBeanObj);
	}
	
	public void updateRole(RolesBean rolesBeanObj) throws Exception{
		rolesDao.updateRole(rolesBeanObj);
	}
	
	public void getSystemDate(){		
		// Stores the DAO's date string for getSysDate and also prints it to standard output.
		this.sysDate = rolesDao.getSystemDate();	
		System.out.println("Roles command "+this.sysDate);	
	}

	/**
	 * @return the rolesList
	 */
	public List<RolesBean> getRolesList() {
		return rolesList;
	}

	/**
	 * @param rolesList the rolesList to set
	 */
	public void setRolesList(List<RolesBean> rolesList) {
		this.rolesList = rolesList;
	}

	/**
	 * @return the rolesRecord
	 */
	public RolesBean getRolesRecord() {
		return rolesRecord;
	}

	/**
	 * @param rolesRecord the rolesRecord to set
	 */
	public void setRolesRecord(RolesBean rolesRecord) {
		this.rolesRecord = rolesRecord;
	}

	/**
	 * @return the submitTypeAdd
	 */
	public String getSubmitTypeAdd() {
		return submitTypeAdd;
	}

	/**
	 * @param submitTypeAdd the submitTypeAdd to set
	 */
	public void setSubmitTypeAdd(String submitTypeAdd) {
		this.submitTypeAdd = submitTypeAdd;
	}

	/**
	 * @return the button type, which carries the delete submit type
	 */
	public String getSubmitTypeDelete() {
		return getButtonType();
	}

	/**
	 * @param submitTypeDelete the submitTypeDelete to set
	 */
	
	public void setSubmitTypeDelete(String submitTypeDelete) {
		 this.submitTypeDelete = submitTypeDelete;
	}

	/**
	 * @return the submitTypeEdit
	 */
	public String getSubmitTypeEdit() {
		return submitTypeEdit;
	}

	/**
	 * @param submitTypeEdit the submitTypeEdit to set
	 */
	public void setSubmitTypeEdit(String submitTypeEdit) {
		this.submitTypeEdit = submitTypeEdit;
	}

	/**
	 * @return the buttonType
	 */
	public String getButtonType() {
		
			return buttonType;
	}

	/**
	 * @param buttonType the buttonType to set
	 */
	public void setButtonType(String buttonType) {
		this.buttonType =buttonType;
	}


	public String getSysDate() {
		return sysDate;
	}

	public void setSysDate(String sysDate) {
		this.sysDate = sysDate;
	}

	public List<UserRoleBean> getUserRoleBean() {
		return userRoleBean;
	}

	public void setUserRoleBean(List<UserRoleBean> userRoleBean) {
		this.userRoleBean = userRoleBean;
	}
	public String getHelpRecord(String windowName) {
		return rolesDao.getHelpRecord(windowName);
	}
	/**
	 * @return the submitTypeCancel
	 */
	public String getSubmitTypeCancel() {
		return submitTypeCancel;
	}

	/**
	 * @param submitTypeCancel the submitTypeCancel to set
	 */
	public void setSubmitTypeCancel(String submitTypeCancel) {
		this.submitTypeCancel = submitTypeCancel;
	}
	


	/**
	 * @return whether a role with the current record's name exists
	 */
	public boolean isRoleExists() {
		// Queries the DAO on every call using the current rolesRecord, and overwrites the cached
		// flag that setRoleExists may have set.
		return isRoleExisting(this.rolesRecord);
	}

	public boolean isSubmitCreate() {
		// Calling equalsIgnoreCase on the constant keeps a null submit flag from throwing; null
		// gives false.
		return "true".equalsIgnoreCase(submitTypeCreate);
	}
	
	public boolean isSubmitEdit() {
		return "true".equalsIgnoreCase(submitTypeEdit);
	}
	
	public String getSubmitTypeCreate() {
		return submitTypeCreate;
	}
	
	public void setSubmitTypeCreate(String submitTypeCreate) {
		this.submitTypeCreate = submitTypeCreate;
	}
	
	public List<DefaultKeyValue> getProducts() {
		return products;
	}
	public void setProducts(List<DefaultKeyValue> products) {
		this.products = products;
	}

	public boolean isSubsetMode() {
		return subsetMode;
	}

	public void setSubsetMode(boolean subsetMode) {
		this.subsetMode = subsetMode;
	}

	public List<UserRoleBean> getUserRoles() {
		return userRoles;
	}

	public void setUserRoles(List<UserRoleBean> userRoles) {
		this.userRoles = userRoles;
	}

	public ArchiveWebRolesDAO getRolesDao() {
		return rolesDao;
	}

	public void setRolesDao(ArchiveWebRolesDAO rolesDao) {
		this.rolesDao = rolesDao;
	}

	/**
	 * @param isRoleExists
	 *            the isRoleExists to set
	 */
	public void setRoleExists(boolean isRoleExists) {
		this.isRoleExists = isRoleExists;
	}

	/**
	 * @return the allRoles
	 */
	public List<UserRoleBean> getAllRoles() {
		return allRoles;
	}

	/**
	 * @param allRoles the allRoles to set
	 */
	public void setAllRoles(List<UserRoleBean> allRoles) {
		this.allRoles = allRoles;
	}
	
}
