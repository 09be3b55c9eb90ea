/*
 * Login screen that takes only a user ID. On creation it fills in a remembered ID from the saved
 * properties. On connect it stores or clears that ID, then asks the parent activity to open the
 * certificate list. The properties loaded in onCreate are kept in p and reused by mOnClick, so
 * onCreate must run first. When loading returns null, nothing is restored or written.
 */
package com.melvotro.activity.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvotro.R;
import com.melvotro.activity.MelvotroActivity;
import com.melvotro.util.MelvotroUtil;

import java.util.Properties;

public class CertLoginView extends MelvotroActivity {
	
	/**
	 * Request code sent with the certificate list request.
	 */
	public final static int CERTLIST	= 11;

	String userId = null;
	Properties p = null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.certlogin);
		
		
		p = MelvotroUtil.readMelvotroProperties();
		
		if(p != null)
		{
			String userid = p.getProperty("userid");
			
			EditText userIdEdit = (EditText) findViewById(R.id.userid);
			CheckBox userIdCheckBox = (CheckBox) findViewById(R.id.userid_check);
			// An empty or missing saved ID unticks the box and blanks the field, so the box shows
			// whether an ID is remembered.
			if(userid != null && !userid.equalsIgnoreCase("") && userid.length() > 0)
			{
				userIdCheckBox.setChecked(true);
				userIdEdit.setText(userid);
			}
			else
			{
				userIdCheckBox.setChecked(false);
				userIdEdit.setText("");
			}
		}
		
	}
	
	/**
	 * Acts on the clicked view's id; ids other than close and connect do nothing.
	 */
	public void mOnClick(View v) {
		Intent intent;
		switch (v.getId()) {
    		case R.id.close:
    			System.out.println("LoginIdPassActivity close");
    			finish();
    			break;
    		
    		case R.id.connect:
    			System.out.println("connect");
    			
				EditText userIdEdit = (EditText) findViewById(R.id.userid);
    			userId = userIdEdit.getText().toString();
    			
    			CheckBox userIdCheckBox = (CheckBox) findViewById(R.id.userid_check);
				if(p != null)	// SD카드가 없으면 저장하지 않는다
				{
					if(userIdCheckBox.isChecked())
					{
	    				p.put("userid", userId);
					}
					else
					{
						// Unticking the ID box also blanks any stored password.
						p.put("userid", "");
						p.put("userpass", "");
					}
					MelvotroUtil.writeMelvotroProperties(p);
				}
				
    			// The field's text is never null, so an empty ID still passes and is sent on.
    			if(userId != null)
    			{
    				intent = new Intent(this, CertListView.class);
    				intent.putExtra("userid", userId);
    				// Started through the parent activity, so the result goes to the parent rather
    				// than to this view's onActivityResult.
    				getParent().startActivityForResult(intent, CERTLIST);
    			}
    			
    			break;
    	}
	}
	
	
	/**
	 * Only logs a marker; the returned data is not read.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data)  {
		
		System.out.println("5");
	}
}
