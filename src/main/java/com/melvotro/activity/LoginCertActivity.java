/*
 * Stacks two child screens in one FrameLayout and uses two tab buttons to choose which is visible:
 * a certificate login and a certificate-center login. Each child hands its data back through
 * pushCertData or pushCertCenterData. Those forward to the LoginIdPassOrCertActivity parent when
 * getParent() is non-null, and otherwise set a RESULT_OK intent tagged by "type". Both then
 * finish. A certificate-list result that arrives in onActivityResult is routed through
 * pushCertData as well.
 */
package com.melvotro.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.melvotro.R;
import com.melvotro.activity.view.CertCenterView;
import com.melvotro.activity.view.CertLoginView;
import com.melvotro.util.MelvotroUtil;

public class LoginCertActivity extends ActivityGroup {

	View certCenterView;
	View certLoginView;
	private LocalActivityManager LAM;

	FrameLayout frame;
	Button loginBtn ;
	Button certcenterBtn ;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logincert);

		String title=getTitle().toString();
		title=title+"(V"+MelvotroUtil.getVersionName(this)+")";

		System.out.println("title : " +title);
		super.setTitle(title);

		setSub();
	}

	/**
	 * Both children are started through the LocalActivityManager under distinct ids, and their
	 * decor views are added to the frame. The certificate login view is added last and made
	 * visible, so it shows first, with the login button highlighted to match.
	 */
	private void setSub() {		
		frame = (FrameLayout)findViewById(R.id.framelayout);
		System.out.println("frame : "+frame);
		LAM = this.getLocalActivityManager();

		loginBtn = (Button)findViewById(R.id.login);
		certcenterBtn = (Button)findViewById(R.id.certcenter);

		Intent i1= new Intent();

		i1.setClass(this,CertCenterView.class);		
		Window window = LAM.startActivity("CertCenterView", i1);
		certCenterView = window.getDecorView();
		certCenterView.setVisibility(View.INVISIBLE);

		i1.setClass(this,CertLoginView.class);
		window = LAM.startActivity("CertLoginView", i1);
		certLoginView = window.getDecorView();	
		certLoginView.setVisibility(View.VISIBLE);

		frame.addView(certCenterView);
		frame.addView(certLoginView);

		loginBtn.setBackgroundColor(Color.rgb(247, 154, 41));
		certcenterBtn.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * Keeps the buttons and views in step: the orange button's view is VISIBLE and the other view
	 * INVISIBLE. Any other id is ignored.
	 */
	public void mOnClick(View v)
	{
		switch(v.getId()){
		case  R.id.login :
			loginBtn.setBackgroundColor(Color.rgb(247, 154, 41));
			certcenterBtn.setBackgroundColor(Color.LTGRAY);
			System.out.println("login");
			certCenterView.setVisibility(View.INVISIBLE);
			certLoginView.setVisibility(View.VISIBLE);
			break;
		case  R.id.certcenter :
			loginBtn.setBackgroundColor(Color.LTGRAY);
			certcenterBtn.setBackgroundColor(Color.rgb(247, 154, 41));
			System.out.println("certcenter");
			certLoginView.setVisibility(View.INVISIBLE);
			certCenterView.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * With no parent, the data goes back to the caller as extras "type"="cert", "userid" and
	 * "base64Cert". finish() runs in both cases.
	 */
	public void pushCertData(String userid,String base64Cert){
		System.out.println("LoginCertActivity pushCertData !!!");
		System.out.println("LoginCertActivity :: userid : "+userid);
		System.out.println("LoginCertActivity :: base64Cert : "+base64Cert);
		LoginIdPassOrCertActivity lca = (LoginIdPassOrCertActivity)this.getParent();
		System.out.println("LoginCertActivity pushCertData lca : "+lca);
		if(lca != null){
			lca.pushCertData(userid,base64Cert);
		}else{
			Intent it = new Intent();
			it.putExtra("type", "cert");
			it.putExtra("userid", userid);
			it.putExtra("base64Cert", base64Cert);
			this.setResult(RESULT_OK,it);
		}
		finish();
	}
	
	/**
	 * Works like pushCertData, but the type is "certcenter" and the password goes under "passwd".
	 */
	public void pushCertCenterData(String userid,String passwd){
		System.out.println("LoginCertActivity pushCertCenterData !!!");
		System.out.println("LoginCertActivity :: userid : "+userid);
		System.out.println("LoginCertActivity :: passwd : ****");
		LoginIdPassOrCertActivity lca = (LoginIdPassOrCertActivity)this.getParent();
		System.out.println("LoginCertActivity pushCertCenterData lca : "+lca);
		if(lca != null){
			lca.pushCertCenterData(userid,passwd);
		}else{
			Intent it = new Intent();
			it.putExtra("type", "certcenter");
			it.putExtra("userid", userid);
			it.putExtra("passwd", passwd);
			this.setResult(RESULT_OK,it);
		}
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("7");

		// Only CertLoginView.CERTLIST is handled here. It is passed on only on RESULT_OK with both
		// extras non-null; otherwise the screen stays open. Other codes go to the superclass.
		switch (requestCode) {
		case CertLoginView.CERTLIST:
			if(resultCode == RESULT_OK){
				System.out.println("LoginCertActivity Come Back !!!");
				String userid = data.getStringExtra("userid");
				String base64Cert = data.getStringExtra("base64Cert");
				if(userid !=null && base64Cert !=null){
					pushCertData(userid,base64Cert);
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}	
	}
}
