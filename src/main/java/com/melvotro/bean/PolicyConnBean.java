/*
 * Carries a user id, a selection, a server list, and start, cache, process id and time values, all
 * as strings. Every field is null until its setter is called. setServerList keeps the array it is
 * given, so getServerList returns that same array, and changes made through either reference are
 * shared.
 */
package com.melvotro.bean;

import java.io.Serializable;

public class PolicyConnBean implements Serializable
{
	String userId = null;
	String select = null;
	
	String[] serverList = null;
	
	String start = null;
	String cache = null;
	String processId = null;
	String time = null;
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getSelect() {
		return select;
	}
	public void setSelect(String select) {
		this.select = select;
	}
	public String[] getServerList() {
		return serverList;
	}
	public void setServerList(String[] serverList) {
		this.serverList = serverList;
	}
	public String getStart() {
		return start;
	}
	public void setStart(String start) {
		this.start = start;
	}
	public String getCache() {
		return cache;
	}
	public void setCache(String cache) {
		this.cache = cache;
	}
	public String getProcessId() {
		return processId;
	}
	public void setProcessId(String processId) {
		this.processId = processId;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
}
