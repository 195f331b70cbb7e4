/*
 * Plays text as speech in the background through an iFlytek SynthesizerPlayer with the vixy voice,
 * and reports play starts and synthesis errors to Baidu StatService. The player is built in the
 * constructor, reused by each play, and rebuilt on demand after destory.
 */
package com.norvitia.traffic.util;

import android.content.Context;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.norvitia.traffic.fusion.Variable;

/**
 * 语音文字转语音
 */
public class VoicePlayer {

	private Context mContext;
	// 语音合成对象
	private SynthesizerPlayer syncPlayer = null;

	// 语音合成监听器
	private SynthesizerPlayerListener playerListener = new SynthesizerPlayerListener() {
		// 获取语音合成音频流
		@Override
		public void onBufferPercent(int percent, int beginPos, int endPos) {
		}

		// 开始播放语音合成
		@Override
		public void onPlayBegin() {
		}

		// 暂停合成
		@Override
		public void onPlayPaused() {
		}

		@Override
		public void onPlayPercent(int percent, int beginPos, int endPos) {
		}

		// 恢复合成
		@Override
		public void onPlayResumed() {
		}

		// 语音合成结束
		@Override
		public void onEnd(SpeechError error) {
			// Only a failed synthesis is recorded; the error text becomes the event label.
			if (error != null) {
				// callback of error
				StatService.onEvent(mContext, "VoicePlayerError", error+"");
				Log.e("VoicePlayer", "---SynthesizerPlayerListener error = "
						+ error);
			}
		}

	};
	public VoicePlayer(Context context){
		mContext = context;
		// The field is always null here, so a player is created for every instance.
		if (syncPlayer == null) {
			syncPlayer = SynthesizerPlayer
					.createSynthesizerPlayer(mContext, "appid=" + Variable.App_id);
			syncPlayer.setVoiceName("vixy");
		}
	}

	/**
	 * 在后台播放
	 */
	public void speekOutInBackground(String words) {
		if(mContext == null || words == null)
		{
			return ;
		}
		// Rebuilds the player when destory has released it.
		if (syncPlayer == null) {
			syncPlayer = SynthesizerPlayer
					.createSynthesizerPlayer(mContext, "appid=" + Variable.App_id);
			syncPlayer.setVoiceName("vixy");
		}
		syncPlayer.playText(words, null, playerListener);
		StatService.onEvent(mContext, "VoicePlayStart", NetWorkUtil.getNetworkTypeName(mContext));
	}
	
	/**
	 * cancel stops the current playback but keeps the player for reuse, unlike destory.
	 */
	public void stop(){
		if (syncPlayer != null) {
			syncPlayer.cancel();
		}
	}

	// 销毁
	public void destory() {
		if (syncPlayer != null) {
			syncPlayer.destory();
			syncPlayer = null;
		}
	}
	
}
