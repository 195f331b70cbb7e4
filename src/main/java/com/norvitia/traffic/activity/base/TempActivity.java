/*
 * Immediately opens MainActivityGroup and closes itself, forwarding the switchTo and activityType
 * extras only when the launching intent carries both.
 */
package com.norvitia.traffic.activity.base;

import android.content.Intent;
import android.os.Bundle;

public class TempActivity extends BaseActivity {

	Intent launchIntent=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchIntent = this.getIntent();
		 
		Intent intent = new Intent(TempActivity.this, MainActivityGroup.class);
		if(launchIntent != null && launchIntent.hasExtra("switchTo") && launchIntent.hasExtra("activityType")){
			intent.putExtra("switchTo", launchIntent.getIntExtra("switchTo", 2));
			intent.putExtra("activityType", launchIntent.getStringExtra("activityType"));
		}
		startActivity(intent);
		// Finishing keeps this pass-through screen off the back stack.
		finish();			
	
	}

}
