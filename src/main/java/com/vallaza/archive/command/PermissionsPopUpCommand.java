/*
 * Backs a permissions pop-up. It loads the permissions for a repository through a
 * SecurityGroupDAO, obtained from AMBeanFactory when the object is built. It also holds the scope
 * and LOV id the user picked as plain strings set through setters.
 */
package com.vallaza.archive.command;

import com.vallaza.archive.dao.SecurityGroupDAO;
import com.vallaza.archive.domain.impl.PermissionsBean;
import com.vallaza.factory.AMBeanFactory;

import java.util.List;

public class PermissionsPopUpCommand {
    List<PermissionsBean> lstObj = null;
    SecurityGroupDAO secGrpDAO = (SecurityGroupDAO)AMBeanFactory.get("securityGroupDAO");
    String selectedScope;

    public String getSelectedLovId() {
        return selectedLovId;
    }

    public void setSelectedLovId(String selectedLovId) {
        this.selectedLovId = selectedLovId;
    }
    String selectedLovId;

    
    public String getSelectedScope() {
        return selectedScope;
    }

    
    public void setSelectedScope(String selectedScope) {
        this.selectedScope = selectedScope;
    }

    public PermissionsPopUpCommand() {
    }


    /**
     * The local lstObj shadows the field, so this call leaves getLstObj() unchanged. The DAO is
     * told the id is a repository id through the "repId" key.
     */
    public List getPermissions(final int repId) {
        List<PermissionsBean> lstObj = null;
        try {
            // A failure in the DAO is passed on to the caller with its cause.
            lstObj = secGrpDAO.getPermissionsListForId(repId, "repId");
        } catch (Exception ex) {
            throw new IllegalStateException("Could not load permissions for repId " + repId, ex);
        }
        return lstObj;
    }

    public List<PermissionsBean> getLstObj() {
        return lstObj;
    }

    public void setLstObj(List<PermissionsBean> lstObj) {
        this.lstObj = lstObj;
    }

}
