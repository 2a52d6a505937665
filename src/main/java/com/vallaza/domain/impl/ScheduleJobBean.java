package com.vallaza.domain.impl;

import java.util.List;

/**
 * One definition (or standalone program) in a schedule request. datedDefnId is a text key
 * made unique by the caller; params are the program parameter values; type tells what defId names.
 */
public class ScheduleJobBean extends DomainImpl {

	private int defId;
	private String defName;
	private String defDescription;
	private String datedDefnId;
	private List<ProgramParamBean> params;
	private int selectedOrder;
	private String type;

	public int getDefId() {
		return defId;
	}

	public void setDefId(int defId) {
		this.defId = defId;
	}

	public String getDefName() {
		return defName;
	}

	public void setDefName(String defName) {
		this.defName = defName;
	}

	public String getDefDescription() {
		return defDescription;
	}

	public void setDefDescription(String defDescription) {
		this.defDescription = defDescription;
	}

	public String getDatedDefnId() {
		return datedDefnId;
	}

	public void setDatedDefnId(String datedDefnId) {
		this.datedDefnId = datedDefnId;
	}

	public List<ProgramParamBean> getParams() {
		return params;
	}

	public void setParams(List<ProgramParamBean> params) {
		this.params = params;
	}

	public int getSelectedOrder() {
		return selectedOrder;
	}

	public void setSelectedOrder(int selectedOrder) {
		this.selectedOrder = selectedOrder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
