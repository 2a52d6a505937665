package com.vallaza.archive.domain.impl;

import com.vallaza.constants.InformiaConstants;
import com.vallaza.domain.impl.ScheduleJobBean;
import com.vallaza.domain.impl.SchedulerBean;
import com.vallaza.types.SchedulerType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class is an object representation of the attributes that are passed from the schedule job table.
 */
public class QuickTxnRestoreJobBean implements InformiaConstants {

	int scheduleID;

	int definitionID;

	String paramsString;

	String status;

	Date dateEntered;

	Map<String, String[]> paramsMap;

	String errorString = "";

	public Date getDateEntered() {
		return dateEntered;
	}

	public void setDateEntered(Date dateEntered) {
		this.dateEntered = dateEntered;
	}

	/**
	 * @return the definitionID
	 */
	public int getDefinitionID() {
		return definitionID;
	}

	/**
	 * @param definitionID
	 *            the definitionID to set
	 */
	public void setDefinitionID(int definitionID) {
		this.definitionID = definitionID;
	}

	/**
	 * @return the paramsString
	 */
	public String getParamsString() {
		return paramsString;
	}

	/**
	 * This should be in the form of Param=Val,Param1=Val1,....
	 * 
	 * @param params
	 *            the paramsString to set
	 */
	public void setParamsString(String params) {
		this.paramsString = params;

		// parse into a Map
		Map<String, String[]> pMap = new HashMap<String, String[]>();
		String[] paramsArray = params.split(",");
		for (String paramString : paramsArray) {

			String hashArray[] = paramString.split("=");
			if (hashArray.length == 2) {
				String[] value = new String[] { hashArray[1] };
				pMap.put(hashArray[0], value);
			}
		}

		// setParamsMap then overwrites paramsString, so getParamsString returns the rebuilt text
		// rather than the input.
		setParamsMap(pMap);
	}

	/**
	 * @return the scheduleID
	 */
	public int getScheduleID() {
		return scheduleID;
	}

	/**
	 * @param scheduleID
	 *            the scheduleID to set
	 */
	public void setScheduleID(int scheduleID) {
		this.scheduleID = scheduleID;
	}

	/**
	 * @return the paramsMap
	 */
	public Map<String, String[]> getParamsMap() {

		// Created lazily so callers never get null, even before any parameters are set.
		if (paramsMap == null) {
			paramsMap = new HashMap<String, String[]>();
		}

		return paramsMap;
	}

	/**
	 * @param params
	 *            the paramsMap to set
	 */
	public void setParamsMap(Map<String, String[]> params) {

		// Replaces the map rather than merging into it, so earlier entries are lost.
		paramsMap = new HashMap<String, String[]>();

		String result = "";

		for (Object obj : params.keySet()) {
			String key = obj.toString();
			String value = "";

			// values may be arrays or single objects, so both are handled
			if (params.get(obj).getClass().toString().matches(".*\\[.*")) {
				try {
					Object[] valueArray = (Object[]) params.get(obj);
					value = valueArray[0].toString();
				} catch (Exception e) {

				}
			} else {
				value = params.get(obj).toString();
			}

			String[] v = new String[] { value };
			paramsMap.put(key, v);
			// Every entry adds a trailing comma, and order follows HashMap iteration. For example,
			// {a,b} can become "b=2,a=1,".
			result += key + "=" + value + ",";
		}

		this.paramsString = result;
	}

	/**
	 * returns a SchedulerBean that can be used to
	 * schedule this job.
	 * @return
	 */
	public SchedulerBean getSchedulerBean() {
		
		// Each call builds new objects: a single definition at order 1, set to start immediately
		// in the JVM default time zone.
		ScheduleJobBean defn = new ScheduleJobBean();
		defn.setDefId(getDefinitionID());
		defn.setSelectedOrder(1);
		List<ScheduleJobBean> defnIdList = new ArrayList<ScheduleJobBean>();
		defnIdList.add(defn);
		
		SchedulerBean schedulerBean = new SchedulerBean();
		schedulerBean.setScheduleTypeFlag(SchedulerType.START_IMMEDIATE);
		schedulerBean.setScheduleTimezone(TimeZone.getDefault());
		schedulerBean.setDefinitionIDs(defnIdList);
		
		return schedulerBean;
	}
	
	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * checks if this is in a good status
	 */
	public boolean hasGoodEndStatus() {
		// Only "C", "T" and "W" count as good. A null or any other status is neither good nor bad.
		if ("C".equals(getStatus())
				|| "T".equals(getStatus())|| "W".equals(getStatus())) {
			return true;
		}

		return false;
	}

	/**
	 * checks if this is in a bad status
	 */
	public boolean hasBadEndStatus() {
		
		if ("E".equals(getStatus())) {
			return true;
		}

		return false;
	}

	
	/**
	 * @return the keys of the parameter map
	 */
	public List<String> getParamKeys() {

		List<String> list = new ArrayList<String>();

		for (Object key : getParamsMap().keySet()) {
			list.add((String) key);
		}

		return list;
	}

	/**
	 * returns the first value stored for the given key
	 * 
	 * @param key
	 * @return
	 */
	public String getParameter(String key) {
		// Throws NullPointerException when the key is absent, so check getParamKeys first.
		return getParamsMap().get(key)[0];
	}

	/**
	 * returns the Callback method related to the param
	 * @return
	 */
	public String getCallBack() {

		// Returns null when there is no "Callback" entry. The key match is case-sensitive.
		if (getParamsMap().containsKey("Callback")) {
			return getParamsMap().get("Callback")[0];
		}

		return null;
	}

	/**
	 * @return the errorString
	 */
	public String getErrorString() {
		return errorString;
	}

	/**
	 * @param errorString
	 *            the errorString to set
	 */
	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
}
