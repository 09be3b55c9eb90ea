/*
 * Holds string fields: err, cert_auth and login_flag, each defaulting to "0", and keysid, which
 * defaults to empty. toString returns only err, so printing the bean shows its error value.
 */
package com.melvotro.bean;

public class SecondConnBean 
{
	String err = "0";
	String keysid = "";
	
	String cert_auth = "0";
	String login_flag = "0";
	
	public String getErr() {
		return err;
	}
	public void setErr(String err) {
		this.err = err;
	}
	public String getKeysid() {
		return keysid;
	}
	public void setKeysid(String keysid) {
		this.keysid = keysid;
	}
	public String getCert_auth() {
		return cert_auth;
	}
	public void setCert_auth(String cert_auth) {
		this.cert_auth = cert_auth;
	}
	public String getLogin_flag() {
		return login_flag;
	}
	public void setLogin_flag(String login_flag) {
		this.login_flag = login_flag;
	}
	
	
	public String toString() {
		return err;
	}
	
	
}
