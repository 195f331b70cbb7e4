// Stand-in for the Getui push SDK (push service): there is no push server here, so initialize
// only records the application context and no message ever arrives.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
	private static PushManager instance;

	private Context mContext;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void initialize(Context context) {
		mContext = context.getApplicationContext();
		Log.d("PushManager", "initialize " + mContext.getPackageName());
	}
}
