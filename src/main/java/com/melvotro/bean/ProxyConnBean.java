/*
 * Carries a single error string, which stays null until setErr is called.
 */
package com.melvotro.bean;

public class ProxyConnBean 
{
	String err = null;
	
	public String getErr() {
		return err;
	}
	public void setErr(String err) {
		this.err = err;
	}
}
