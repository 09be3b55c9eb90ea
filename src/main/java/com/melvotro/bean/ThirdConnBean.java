/*
 * Carries one set of values as strings: an error code, an ip and port, and the imsisid, state and
 * uidsid values. err starts as "0" while every other field starts null, so an unset error reads as
 * "0".
 */
package com.melvotro.bean;

public class ThirdConnBean 
{
	String err = "0";
	String ip = null;
	String port = null;
	String imsisid = null;
	String state = null;
	String uidsid = null;
	
	public String getErr() {
		return err;
	}
	public void setErr(String err) {
		this.err = err;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getImsisid() {
		return imsisid;
	}
	public void setImsisid(String imsisid) {
		this.imsisid = imsisid;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getUidsid() {
		return uidsid;
	}
	public void setUidsid(String uidsid) {
		this.uidsid = uidsid;
	}
}
