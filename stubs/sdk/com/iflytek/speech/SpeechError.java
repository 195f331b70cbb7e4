// Stand-in for the iFlytek speech SDK's SpeechError (cloud speech service): why a recognition or
// synthesis session ended without success.
package com.iflytek.speech;

public class SpeechError {
	private int errorCode;
	private String description;

	public SpeechError(int errorCode, String description) {
		this.errorCode = errorCode;
		this.description = description;
	}

	public String toString() {
		return description + " (" + errorCode + ")";
	}
}
