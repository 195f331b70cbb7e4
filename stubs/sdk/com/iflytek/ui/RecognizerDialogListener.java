// Stand-in for the iFlytek speech SDK's RecognizerDialogListener (cloud speech service).
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public interface RecognizerDialogListener {
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/**
	 * @param error null表示正常结束或用户取消
	 */
	public void onEnd(SpeechError error);
}
