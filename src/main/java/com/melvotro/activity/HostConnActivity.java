/*
 * Lets the user enter a host, prefilled from the saved properties, and on connect hands it to the
 * parent activity. The properties read in onCreate are kept in p and written back in mOnClick. The
 * parent must be a MelvotroConnActivity, which receives the host and then every click.
 */
package com.melvotro.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvotro.R;
import com.melvotro.util.MelvotroUtil;

import java.util.Properties;

public class HostConnActivity extends MelvotroActivity{

	Properties p = null ;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.truinconn); 
        p = MelvotroUtil.readMelvotroProperties();
        if(p != null){
	        String host = p.getProperty("host");
	        EditText  hostEdit = (EditText) findViewById(R.id.hostedit);
	        CheckBox hostCheckBox = (CheckBox)findViewById(R.id.savehost);
	        // A saved empty string counts as not saved, so the checkbox is cleared and the field
	        // left empty.
	        if(host != null && !host.equalsIgnoreCase("")&& host.length() > 0){
	        	hostCheckBox.setChecked(true);
	        	hostEdit.setText(host);
	        }else{
	        	hostCheckBox.setChecked(false);
	        	hostEdit.setText("");
	        }
        }
    }
    
    public void mOnClick(View v)
    {    
    	switch(v.getId()){
	    	case R.id.connect :
	    	{
	    		 EditText hostEdit = (EditText) findViewById(R.id.hostedit);
		    		String host = hostEdit.getText().toString();
		    		CheckBox hostCheckBox = (CheckBox)findViewById(R.id.savehost);
		    		if(p != null){	// SD카드가 없으면 저장하지 않는다
		    			if(hostCheckBox.isChecked() ){
		    				p.put("host", host);
		    			}else{
		    				// Unchecking stores an empty host instead of removing the key, and
		    				// onCreate reads that as not saved.
		    				p.put("host", "");
		    			}
		    			MelvotroUtil.writeMelvotroProperties(p);
		    		}
		    		((MelvotroConnActivity) this.getParent()).setHost(host);
	    		break;
	    	}
    	}
    	((MelvotroConnActivity) this.getParent()).mOnClick(v);
    }  
}
