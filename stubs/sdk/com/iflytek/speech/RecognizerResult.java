// Stand-in for the iFlytek speech SDK's RecognizerResult (cloud speech service): one recognised
// phrase.
package com.iflytek.speech;

public class RecognizerResult {
	public String text;

	public RecognizerResult(String text) {
		this.text = text;
	}
}
