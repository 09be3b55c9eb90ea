/*
 * Collects an ID and password for a certification-authority login, optionally remembers them in
 * the app's properties, and hands them to the hosting parent activity. onCreate loads the
 * properties and pre-fills both fields and their save checkboxes. On connect, mOnClick refuses to
 * save a password without its ID, writes the properties back, and forwards the plain values to a
 * known parent before finishing. The stored password is kept Base64-encoded rather than as raw
 * text.
 */
package com.melvotro.activity.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.melvotro.R;
import com.melvotro.activity.LoginCertActivity;
import com.melvotro.activity.LoginIdPassAndCertActivity;
import com.melvotro.activity.MelvotroActivity;
import com.melvotro.util.BASE64Decoder;
import com.melvotro.util.BASE64Encoder;
import com.melvotro.util.MelvotroUtil;

import java.util.Properties;

public class CertCenterView extends MelvotroActivity {

    /**
     * Null when readMelvotroProperties returns null; onCreate then leaves the fields at their
     * layout defaults and connect skips saving.
     */
    Properties properties = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loginidpass);

        properties = MelvotroUtil.readMelvotroProperties();

        if(properties != null) {

            String userid = properties.getProperty("userid");

            EditText userIdEdit = (EditText)findViewById(R.id.userid);
            CheckBox userIdCheckBox = (CheckBox)findViewById(R.id.userid_check);


            // A non-empty stored ID checks the box and fills the field, and an empty or missing
            // one clears both; the length test alone would decide the same cases.
            if(userid != null && !userid.equalsIgnoreCase("") && userid.length() > 0) {
                userIdCheckBox.setChecked(true);
                userIdEdit.setText(userid);
            }else {
                userIdCheckBox.setChecked(false);
                userIdEdit.setText("");
            }

            String userpassStr = properties.getProperty("userpass");

            BASE64Decoder base64Dec = new BASE64Decoder();
            // The saved password is Base64, so, for example, a stored "c2VjcmV0" fills the field
            // with "secret".
            byte[] userPassByte = base64Dec.decodeBuffer(userpassStr);
            String userpass = new String(userPassByte);

            EditText userPassEdit = (EditText)findViewById(R.id.userpass);

            CheckBox userPassCheckBox = (CheckBox)findViewById(R.id.userpass_check);

            // new String never yields null, so only an empty decoded value reaches the else
            // branch.
            if(userpass != null && !userpass.equalsIgnoreCase("") && userpass.length() > 0) {
                userPassCheckBox.setChecked(true);
                userPassEdit.setText(userpass);
            }else {
                userPassCheckBox.setChecked(false);
                userPassEdit.setText("");
            }
        }

    }
    public void mOnClick( View v ) {
        switch(v.getId()){

            case R.id.close:

                System.out.println("LoginIdPassActivity close");
                finish();
                break;

            case R.id.connect:

                System.out.println("connect");

                EditText userIdEdit = (EditText)findViewById(R.id.userid);
                String userId = userIdEdit.getText().toString();
                CheckBox userIdCheckBox = (CheckBox)findViewById(R.id.userid_check);

                EditText userPassEdit = (EditText)findViewById(R.id.userpass);
                String userPass = userPassEdit.getText().toString();
                BASE64Encoder base64Enc = new BASE64Encoder();
                // The password is encoded before the checkbox test, so the Base64 form is what
                // gets saved while the raw userPass goes to the parent.
                String userpassEnc = base64Enc.encode(userPass.getBytes());

                CheckBox userPassCheckBox = (CheckBox)findViewById(R.id.userpass_check);

                // ID unchecked with password checked is the only rejected combination: it shows
                // the toast and neither saves, forwards nor finishes.
                if( !userIdCheckBox.isChecked() && userPassCheckBox.isChecked() ) {
                    Toast.makeText(this, "ID 저장에 체크 설정을 하던지 아니면 PASSWORD 저장 체크를 해제하십시오.", Toast.LENGTH_LONG).show();

                }else {

                    if(properties != null) {    // SD카드가 없으면 저장하지 않는다
                        // An unchecked box stores "" rather than removing the key, which is what
                        // makes onCreate clear the field next time.
                        if(userIdCheckBox.isChecked()){
                            properties.put("userid", userId);
                        }else {
                            properties.put("userid", "");
                        }

                        if(userPassCheckBox.isChecked()) {
                            properties.put("userpass", userpassEnc);
                        }else {
                            properties.put("userpass", "");
                        }

                        MelvotroUtil.writeMelvotroProperties(properties);
                    }
                    // Only LoginCertActivity and LoginIdPassAndCertActivity parents receive the
                    // values; with any other parent or none, the screen still finishes and nothing
                    // is passed on.
                    Activity activity = getParent();

                    if(activity instanceof LoginCertActivity) {
                        System.out.println("Activity is LoginCertActivity !!!");
                        LoginCertActivity lca = (LoginCertActivity)activity;
                        lca.pushCertCenterData(userId,userPass);
                    }else if(activity instanceof LoginIdPassAndCertActivity){
                        System.out.println("Activity is LoginIdPassAndCertActivity !!!");
                        LoginIdPassAndCertActivity lca = (LoginIdPassAndCertActivity)activity;
                        lca.pushCertCenterData(userId,userPass);
                    }

                    finish();
                }
                break;

        }
    }

    /**
     * Shows the same save-option warning as the toast in a non-cancelable dialog whose single OK
     * button only dismisses it.
     */
    public void showAlertDialog() {

        new AlertDialog.Builder(this) //<-- 여기서 this 는 context를 의미합니다.
                .setTitle("저장 옵션 설정")
                .setCancelable(false)
                .setMessage("ID 저장에 체크 설정을 하던지 아니면 PASSWORD 저장 체크를 해제하십시오.")
                .setPositiveButton("확인", null)
                .show();

    }
}
