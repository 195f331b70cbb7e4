// Stand-in for the iFlytek speech SDK's SynthesizerDialogListener (cloud speech service).
package com.iflytek.ui;

import com.iflytek.speech.SpeechError;

public interface SynthesizerDialogListener {
	/**
	 * @param error null表示正常结束或用户停止
	 */
	public void onEnd(SpeechError error);
}
