/*
 * Collects a user id and password, prefilled from the saved properties. On connect it saves or
 * clears each one according to its checkbox, then passes the pair on. The password is kept in the
 * properties Base64-encoded under "userpass" and decoded again in onCreate. The pair goes to the
 * LoginIdPassOrCertActivity parent through pushIdPassData when getParent() is non-null; otherwise
 * it returns to the caller as a RESULT_OK intent. Either way the screen finishes.
 */
package com.melvotro.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.melvotro.R;
import com.melvotro.dlg.WaitDlg;
import com.melvotro.util.BASE64Decoder;
import com.melvotro.util.BASE64Encoder;
import com.melvotro.util.MelvotroUtil;

import java.util.Properties;

public class LoginIdPassActivity extends MelvotroActivity{
	Properties p = null ;
	WaitDlg dlg;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginidpass); 
		p = MelvotroUtil.readMelvotroProperties();
		if(p != null){
			String userid  = p.getProperty("userid");
			EditText userIdEdit = (EditText) findViewById(R.id.userid);
			CheckBox userIdCheckBox = (CheckBox)findViewById(R.id.userid_check);
			if(userid !=null && !userid.equalsIgnoreCase("") && userid.length() > 0){
				userIdCheckBox.setChecked(true);
				userIdEdit.setText(userid);
			}else{
				userIdCheckBox.setChecked(false);
				userIdEdit.setText("");
			}

			String userpassStr  = p.getProperty("userpass");
			BASE64Decoder base64Dec = new BASE64Decoder();
			byte[] userPassByte = base64Dec.decodeBuffer(userpassStr);
			// new String uses the platform default charset, the same one getBytes() uses when the
			// password is encoded in mOnClick.
			String userpass = new String(userPassByte);

			EditText userPassEdit = (EditText) findViewById(R.id.userpass);
			CheckBox userPassCheckBox = (CheckBox)findViewById(R.id.userpass_check);
			if(userpass != null && !userpass.equalsIgnoreCase("")&& userpass.length() > 0){
				userPassCheckBox.setChecked(true);
				userPassEdit.setText(userpass);
			}else{
				userPassCheckBox.setChecked(false);
				userPassEdit.setText("");
			}
		}
	}

	public void mOnClick(View v)
	{    
		switch(v.getId()){
		case R.id.connect :
		{
			System.out.println("connect");
			EditText userIdEdit = (EditText) findViewById(R.id.userid);
			String userId = userIdEdit.getText().toString();
			CheckBox userIdCheckBox = (CheckBox)findViewById(R.id.userid_check);

			EditText userPassEdit = (EditText) findViewById(R.id.userpass);
			String userPass = userPassEdit.getText().toString();

			BASE64Encoder base64Enc = new BASE64Encoder();
			String userpassEnc = base64Enc.encode(userPass.getBytes());

			CheckBox userPassCheckBox = (CheckBox)findViewById(R.id.userpass_check);

			// A password cannot be saved without its id. With the id unchecked and the password
			// checked, only the toast is shown, and break leaves before anything is saved,
			// forwarded or finished.
			if(!userIdCheckBox.isChecked() && userPassCheckBox.isChecked()){
				Toast.makeText(this, "ID 저장에 채크 설정을 하던지 아니면 PASSWORD 저장 채크를 해제하십시오.", Toast.LENGTH_LONG).show();
				break;
			}

			if(p != null){	// SD카드가 없으면 저장하지 않는다
				if(userIdCheckBox.isChecked() ){
					p.put("userid", userId);
				}else{
					p.put("userid", "");
				}

				if(userPassCheckBox.isChecked() ){
					p.put("userpass", userpassEnc);
				}else{
					p.put("userpass", "");
				}

				MelvotroUtil.writeMelvotroProperties(p);
			}

			// The plain password is forwarded, not the encoded form kept in the properties.
			LoginIdPassOrCertActivity lca = (LoginIdPassOrCertActivity)this.getParent();
			System.out.println("LoginIdPassActivity lca : "+lca);
			if(lca != null){
				lca.pushIdPassData(userId,userPass);
			}else{
				Intent it = new Intent();
				it.putExtra("userid", userId);
				it.putExtra("userpass", userPass);
				this.setResult(RESULT_OK,it);
			}
			finish();
			break;
		}
		// Closes without saving anything or setting a result.
		case R.id.close :
		{
			System.out.println("LoginIdPassActivity close");
			finish();
			break;
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("8");

	}
}
