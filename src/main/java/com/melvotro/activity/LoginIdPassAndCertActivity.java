/*
 * Uses the same two-tab frame as the certificate screen, but pairs an id/password login view with
 * the certificate-center view. It always answers its caller through setResult and finish, never
 * through a parent. Certificate-center logins return "type"="certcenter" with userid and passwd. A
 * certificate-list result that carries userid, userpass and base64Cert together returns
 * "type"="idpassandcert".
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
import com.melvotro.activity.view.IdPassLoginView;
import com.melvotro.util.MelvotroUtil;

public class LoginIdPassAndCertActivity extends ActivityGroup {

	View certCenterView;
	View idPassLoginView;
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
		// Appends the app version to the title; for example, a title "Login" and version "1.2"
		// give "Login(V1.2)".
		title=title+"(V"+MelvotroUtil.getVersionName(this)+")";

		System.out.println("title : " +title);
		super.setTitle(title);


		setSub();
	}

	/**
	 * Both children are placed in the logincert layout's frame. The id/password view is added last
	 * and made visible, so it shows first; the certificate-center view sits under it, INVISIBLE.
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

		i1.setClass(this,IdPassLoginView.class);
		window = LAM.startActivity("IdPassLoginView", i1);
		idPassLoginView = window.getDecorView();	
		idPassLoginView.setVisibility(View.VISIBLE);

		frame.addView(certCenterView);
		frame.addView(idPassLoginView);

		loginBtn.setBackgroundColor(Color.rgb(247, 154, 41));
		certcenterBtn.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * The highlighted button and the visible child always change together. Any other id is
	 * ignored.
	 */
	public void mOnClick(View v)
	{
		switch(v.getId()){
		case  R.id.login :
			loginBtn.setBackgroundColor(Color.rgb(247, 154, 41));
			certcenterBtn.setBackgroundColor(Color.LTGRAY);
			System.out.println("login");
			certCenterView.setVisibility(View.INVISIBLE);
			idPassLoginView.setVisibility(View.VISIBLE);
			break;
		case  R.id.certcenter :
			loginBtn.setBackgroundColor(Color.LTGRAY);
			certcenterBtn.setBackgroundColor(Color.rgb(247, 154, 41));
			System.out.println("certcenter");
			idPassLoginView.setVisibility(View.INVISIBLE);
			certCenterView.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void pushIdPassCertData(String userid,String passwd){
		System.out.println("LoginIdPassAndCertActivity pushIdPassData !!!");
		System.out.println("LoginIdPassAndCertActivity :: userid : "+userid);
		System.out.println("LoginIdPassAndCertActivity :: passwd : ****");

			Intent it = new Intent();
			it.putExtra("type", "certcenter");
			it.putExtra("userid", userid);
			it.putExtra("passwd", passwd);
			this.setResult(RESULT_OK,it);
		finish();
	}

	/**
	 * Returns the certificate-center credentials with RESULT_OK and closes this screen; no parent
	 * is consulted.
	 */
	public void pushCertCenterData(String userid,String passwd){
		System.out.println("LoginIdPassAndCertActivity pushCertCenterData !!!");
		System.out.println("LoginIdPassAndCertActivity :: userid : "+userid);
		System.out.println("LoginIdPassAndCertActivity :: passwd : ****");
			Intent it = new Intent();
			it.putExtra("type", "certcenter");
			it.putExtra("userid", userid);
			it.putExtra("passwd", passwd);
			this.setResult(RESULT_OK,it);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("7");

		// For IdPassLoginView.CERTLIST, the screen finishes only on RESULT_OK with all three
		// extras non-null. If any one is missing, no result is set and the screen stays open.
		// Other codes go to the superclass.
		switch (requestCode) {
		case IdPassLoginView.CERTLIST:
			if(resultCode == RESULT_OK){
				System.out.println("LoginIdPassAndCertActivity Come Back !!!");
				String userid = data.getStringExtra("userid");
				String userpass = data.getStringExtra("userpass");
				String base64Cert = data.getStringExtra("base64Cert");
				if(userid !=null && userpass !=null&&  base64Cert !=null){
						Intent it = new Intent();
						it.putExtra("type", "idpassandcert");
						it.putExtra("userid", userid);
						it.putExtra("userpass", userpass);
						it.putExtra("base64Cert", base64Cert);
						this.setResult(RESULT_OK,it);
						finish();
				}
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}	
	}
}
