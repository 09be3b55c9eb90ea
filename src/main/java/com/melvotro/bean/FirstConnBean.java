/*
 * Holds string fields with defaults: err "0", lang "kr", m_version null and file_path
 * "updatefiles". toString returns only err, so printing the bean shows its error value.
 */
package com.melvotro.bean;

public class FirstConnBean 
{
	String err = "0";
	String lang = "kr";
	
	String m_version = null;
	
	String file_path = "updatefiles";
	
	public String getErr() {
		return err;
	}
	public void setErr(String err) {
		this.err = err;
	}
	public String getLang() {
		return lang;
	}
	public void setLang(String lang) {
		this.lang = lang;
	}
	public String getMversion() {
		return m_version;
	}
	public void setMversion(String m_version) {
		this.m_version = m_version;
	}
	
	public String getFile_path() {
		return file_path;
	}
	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}
	public String toString() {
		return err;
	}
}
