// Stand-in for the iFlytek speech SDK's SpeechUser (cloud speech service): there is no speech
// server to log in to, so a login always succeeds and is answered on the main thread.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechUser {
	private static SpeechUser user;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public static synchronized SpeechUser getUser() {
		if (user == null) {
			user = new SpeechUser();
		}
		return user;
	}

	public void login(Context context, String userName, String password, String params,
			final SpeechListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onEnd(null);
				}
			}
		});
	}
}
