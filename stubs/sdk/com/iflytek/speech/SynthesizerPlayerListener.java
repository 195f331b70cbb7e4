// Stand-in for the iFlytek speech SDK's SynthesizerPlayerListener (cloud speech service).
package com.iflytek.speech;

public interface SynthesizerPlayerListener {
	public void onBufferPercent(int percent, int beginPos, int endPos);

	public void onPlayBegin();

	public void onPlayPaused();

	public void onPlayPercent(int percent, int beginPos, int endPos);

	public void onPlayResumed();

	/**
	 * @param error null表示正常结束
	 */
	public void onEnd(SpeechError error);
}
