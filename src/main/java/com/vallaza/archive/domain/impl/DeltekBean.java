/*
 * Plain data holder for four key values (a String companyId, a String FyCd, and Integer PdNo and
 * SubPdNo), each paired with a String metadata field, plus two string lists. Every member is a
 * field with a getter and a setter, and no method checks or derives anything.
 */
package com.vallaza.archive.domain.impl;

import com.vallaza.domain.impl.DomainImpl;

import java.util.ArrayList;
import java.util.List;

public class DeltekBean extends DomainImpl{
	
	private String companyId;
	private String FyCd;
	/**
	 * PdNo and SubPdNo are Integer, not int, so they start as null and can stay null; unboxing
	 * them into an int without a check throws NullPointerException.
	 */
	private Integer PdNo;
	private Integer SubPdNo;
	private String companyIdMetaData;
	private String FyCdMetaData;
	private String PdNoMetaData;
	private String SubPdNoMetaData;
	/**
	 * Both lists start empty rather than null, so getMetaDataList and getDataList return a usable
	 * list until a setter passes null.
	 */
	private List<String> metaDataList = new ArrayList<String>();
	private List<String> dataList = new ArrayList<String>();
	
	
	public String getFyCd() {
		return FyCd;
	}
	public void setFyCd(String _fyCd) {
		FyCd = _fyCd;
	}
	public Integer getPdNo() {
		return PdNo;
	}
	public void setPdNo(Integer _pdNo) {
		PdNo = _pdNo;
	}
	public Integer getSubPdNo() {
		return SubPdNo;
	}
	public void setSubPdNo(Integer _subPdNo) {
		SubPdNo = _subPdNo;
	}
	public String getFyCdMetaData() {
		return FyCdMetaData;
	}
	public void setFyCdMetaData(String _fyCdMetaData) {
		FyCdMetaData = _fyCdMetaData;
	}
	public String getPdNoMetaData() {
		return PdNoMetaData;
	}
	public void setPdNoMetaData(String _pdNoMetaData) {
		PdNoMetaData = _pdNoMetaData;
	}
	public String getSubPdNoMetaData() {
		return SubPdNoMetaData;
	}
	public void setSubPdNoMetaData(String _subPdNoMetaData) {
		SubPdNoMetaData = _subPdNoMetaData;
	}
	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String _companyId) {
		companyId = _companyId;
	}
	public String getCompanyIdMetaData() {
		return companyIdMetaData;
	}
	public void setCompanyIdMetaData(String _companyIdMetaData) {
		companyIdMetaData = _companyIdMetaData;
	}
	/**
	 * Returns the stored list itself, so adding to it changes this bean's state; setMetaDataList
	 * likewise keeps the caller's list, not a copy.
	 */
	public List<String> getMetaDataList() {
		return metaDataList;
	}
	public void setMetaDataList(List<String> _metaDataList) {
		metaDataList = _metaDataList;
	}
	public List<String> getDataList() {
		return dataList;
	}
	public void setDataList(List<String> _dataList) {
		dataList = _dataList;
	}

}
