/*
 * Asks for a new certificate password twice and returns it when both entries match. A match sets
 * RESULT_OK with the extra "userpw" and finishes. A mismatch shows an error dialog and keeps the
 * screen open, and close finishes without setting a result.
 */
package com.melvotro.activity.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.melvotro.R;
import com.melvotro.activity.MelvotroActivity;

public class CertCreateView extends MelvotroActivity {
	/** Called when the activity is first created. */
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.certcreate);
	}
	
	
	public void mOnClick( View v ) {
		switch(v.getId()){
		
		case R.id.certcreat_btn:
			
			System.out.println("certcreate");

			
			EditText userPassEdit1 = (EditText)findViewById(R.id.userpass1);
			String userPass1 = userPassEdit1.getText().toString();
			
			EditText userPassEdit2 = (EditText)findViewById(R.id.userpass2);
			String userPass2 = userPassEdit2.getText().toString();
			
			// The comparison is exact and case-sensitive; two empty fields count as a match and
			// return "".
			if( !userPass1.equals(userPass2)) { 
				showAlertDialog("패스워드가 서로 맞지 않습니다.");
			}else {
				Intent intent = new Intent();
				intent.putExtra("userpw",userPass1);
				setResult(RESULT_OK, intent);		
				finish();
			}
			break;

			
		case R.id.close:
			
			System.out.println("LoginIdPassActivity close");
			finish();
			break;
			
		}
	}
	
	/**
	 * Non-cancelable, so only the OK button dismisses the message.
	 */
	public void showAlertDialog(String mes) {
		
		new AlertDialog.Builder(this) //<-- 여기서 this 는 context를 의미합니다.
		.setTitle("Error!")
		.setCancelable(false)
		.setMessage(mes)
		.setPositiveButton("확인", null)
		.show();
		
	}
}
