/*
 * Hosts two login screens, one for ID and password and one for certificates, as embedded child
 * activities stacked in a single frame, and returns whichever credentials the user supplies to the
 * caller. onCreate appends the app version to the title, then setSub starts both children through
 * the LocalActivityManager, adds their decor views to the frame and shows one of them. The radio
 * buttons' mOnClick handler swaps visibility between the two views. The push methods are the exit
 * path: each packs a "type" tag plus credentials into a result intent, sets RESULT_OK and
 * finishes.
 */
package com.melvotro.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import com.melvotro.R;
import com.melvotro.util.MelvotroUtil;

public class LoginIdPassOrCertActivity extends  ActivityGroup {
	FrameLayout frame ;
	private LocalActivityManager LAM;
	RadioButton idPassBtn;
	RadioButton certBtn;
	View loginIdPassView;
	View loginCertView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginidpassandcert);
		
		String title  = getTitle().toString();
		
		// Example: a title of "Login" with version name 1.2 becomes "Login(V1.2)".
		title = title + "(V"+MelvotroUtil.getVersionName(this)+")"; 
		System.out.println("title : " + title );
		
	    super.setTitle(title);
	    
		setSub();
	}
	
	private void setSub() {
        
        frame = (FrameLayout)findViewById(R.id.framelayout);
        System.out.println("frame : " + frame);
        LAM = getLocalActivityManager();
		idPassBtn = (RadioButton)findViewById(R.id.btn1);
		certBtn = (RadioButton)findViewById(R.id.btn2);
		
        Intent intent = new Intent();
        intent.setClass(this, LoginIdPassActivity.class);
        loginIdPassView = LAM.startActivity("LoginIdPassActivity", intent).getDecorView();
        loginIdPassView.setVisibility(View.VISIBLE);
        // The same Intent object serves both children, so setClass must come after the first
        // startActivity call to retarget it to the certificate screen.
        intent.setClass(this, LoginCertActivity.class);
        loginCertView = LAM.startActivity("LoginCertActivity", intent).getDecorView();
		loginCertView.setVisibility(View.INVISIBLE);

		
		// Both views stay in the frame at once and only their visibility decides which one the
		// user sees, so switching never recreates a child.
		frame.addView(loginIdPassView);
		frame.addView(loginCertView);
		
        String sel = getIntent().getStringExtra("type");		
        System.out.println("sel : " + sel);
		// Only an exact, case-sensitive "cert" extra opens on the certificate view; a null or any
		// other value leaves the ID/password view showing.
		if ( sel != null && sel.equals("cert") ) {
			certBtn.setChecked(true);
		    loginIdPassView.setVisibility(View.INVISIBLE);
			loginCertView.setVisibility(View.VISIBLE);
		}
		
    }

	/**
	 * Switches views by hiding one and showing the other; clicks from ids other than btn1 and btn2
	 * change nothing.
	 */
	public void mOnClick( View v ) {
		switch(v.getId()){
		case R.id.btn1://id, password

			System.out.println("ID_PASS");
			loginCertView.setVisibility(View.INVISIBLE);
			loginIdPassView.setVisibility(View.VISIBLE);
			break;
		case R.id.btn2://인증서


			System.out.println("CERT");
			loginIdPassView.setVisibility(View.INVISIBLE);
			loginCertView.setVisibility(View.VISIBLE);

			break;
		}
	}

	
	// 사용자가 입력한 아이디와 패스워드를 결과로 넘기고 종료
	public void pushIdPassData( String userId, String userPass ) {
		System.out.println("LoginIdPassAndCertActivity pushIdPassData !!!" );
		System.out.println("LoginIdPassAndCertActivity :: userid : " + userId);
		System.out.println("LoginIdPassAndCertActivity :: userPass : ****");
		Intent intent = new Intent();
		intent.putExtra("type","idpass");
		intent.putExtra("userid",userId);
		intent.putExtra("userpass",userPass);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// 선택한 인증서를 결과로 넘기고 종료
	public void pushCertData( String userId, String base64Cert ) {
		System.out.println("LoginIdPassAndCertActivity pushCertData !!!" );
		System.out.println("LoginIdPassAndCertActivity :: userid : " + userId);
		System.out.println("LoginIdPassAndCertActivity :: base64Cert : " + base64Cert);
		Intent intent = new Intent();
		intent.putExtra("type","cert");
		intent.putExtra("userid",userId);
		intent.putExtra("base64Cert",base64Cert );
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	// 인증기관 로그인 정보를 결과로 넘기고 종료
	public void pushCertCenterData( String userId, String passwd ) {
		System.out.println("LoginIdPassAndCertActivity pushCertCenterData !!!" );
		System.out.println("LoginIdPassAndCertActivity :: userid : " + userId);
		System.out.println("LoginIdPassAndCertActivity :: passwd : ****");
		Intent intent = new Intent();
		intent.putExtra("type","certcenter");
		intent.putExtra("userid",userId);
		intent.putExtra("passwd",passwd);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 System.out.println("9");
	}
}
