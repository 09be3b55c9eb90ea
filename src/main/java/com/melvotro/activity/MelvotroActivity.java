/*
 * Base activity for the app's screens: onCreate appends the version name to the window title, and
 * the options menu offers a single log-view entry that starts LogViewActivity. Subclasses get both
 * by calling super.onCreate and not overriding the menu methods.
 */
package com.melvotro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.melvotro.R;
import com.melvotro.util.MelvotroUtil;

public class MelvotroActivity extends Activity {
    /** Called when the activity is first created. */
	
 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		String title  = getTitle().toString();
		
		title = title + "(V"+MelvotroUtil.getVersionName(this)+")"; 
		System.out.println("title : " + title );
		
	    super.setTitle(title);
    }
    
    	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the value onOptionsItemSelected matches to open the log view.
		menu.add(0, 0, 0, "로그 뷰").setIcon(R.drawable.logview);
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:
			Intent intent = new Intent(this, LogViewActivity.class);			
			startActivity(intent);
			
			break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public void onTerminate(){ 
 		LogViewActivity logview = new LogViewActivity();
		logview.onTerminate();
	}
}
