// Stand-in for the iFlytek speech SDK's SpeechListener (cloud speech service): the answer to a
// SpeechUser login.
package com.iflytek.speech;

import android.os.Bundle;

public interface SpeechListener {
	public void onData(byte[] data);

	/**
	 * @param error null表示成功
	 */
	public void onEnd(SpeechError error);

	public void onEvent(int eventType, Bundle params);
}
