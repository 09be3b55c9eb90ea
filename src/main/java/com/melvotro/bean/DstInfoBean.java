/*
 * Holds one destination entry as plain strings (type, title, local port, server address and port)
 * plus a run flag that starts false. Values are stored as given, without parsing or checks.
 */
package com.melvotro.bean;

import java.io.Serializable;

public class DstInfoBean implements Serializable
{
	String type;
	String title;
	String localPort;
	String serverIp;
	String serverPort;
	
	boolean run = false;
	
	public DstInfoBean(String type, String title, String localPort, String serverIp, String serverPort) {
		this.type = type;
		this.title = title;
		this.localPort = localPort;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLocalPort() {
		return localPort;
	}
	public void setLocalPort(String localPort) {
		this.localPort = localPort;
	}
	public String getServerIp() {
		return serverIp;
	}
	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}
	public String getServerPort() {
		return serverPort;
	}
	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}
	public boolean isRun() {
		return run;
	}
	public void setRun(boolean run) {
		this.run = run;
	}
	
	/**
	 * Builds a one-line label. For example, type "web", title "Mail", localPort "8080" and run
	 * true give "[web] Mail : 8080 (RUN)", and the suffix is left out while run is false.
	 */
	public String toString() {
		return "[" + type + "] " + title + " : " + localPort + (run ? " (RUN)" : "");
	}
}
