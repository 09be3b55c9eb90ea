/*
 * Mutable holder for an app's label, icon drawable and ActivityInfo, all set by the constructor
 * and changeable afterwards through the setters.
 */
package com.melvotro.bean;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;

public class AppInfoBean {

	String appName;
	Drawable drawable;
	ActivityInfo activityInfo;
	
	public AppInfoBean(String appName, Drawable drawable, ActivityInfo activityInfo) {
		this.appName = appName;
		this.drawable = drawable;
		this.activityInfo = activityInfo;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppName() {
		return appName;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setActivityInfo(ActivityInfo activityInfo) {
		this.activityInfo = activityInfo;
	}

	public ActivityInfo getActivityInfo() {
		return activityInfo;
	}

}
