// Stand-in for the iFlytek speech SDK's SynthesizerPlayer (cloud speech service): the text is
// read by the platform's android.speech.tts.TextToSpeech. Text given before the engine is ready is
// read once it is; the listener hears onPlayBegin and onEnd on the main thread.
package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

public class SynthesizerPlayer {
	private static final int ERROR_ENGINE = 20001;
	private static final int ERROR_PLAY = 20002;

	private TextToSpeech mTts;
	private boolean mInitFailed = false;
	// 引擎就绪前给的文字
	private String mPendingText;
	private SynthesizerPlayerListener mListener;
	private String mVoiceName;
	// 当前这次播放的编号；取消或重新播放后，旧的回调不再转给监听器
	private int mPlayId = 0;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	private SynthesizerPlayer(Context context) {
		mTts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					mTts.setLanguage(Locale.CHINA);
					if (mPendingText != null) {
						String text = mPendingText;
						mPendingText = null;
						speak(text);
					}
				} else {
					mInitFailed = true;
					if (mPendingText != null) {
						mPendingText = null;
						end(utteranceId(), new SpeechError(ERROR_ENGINE, "没有可用的语音引擎"));
					}
				}
			}
		});
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(final String utteranceId) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (utteranceId.equals(utteranceId()) && mListener != null) {
							mListener.onPlayBegin();
						}
					}
				});
			}

			@Override
			public void onDone(String utteranceId) {
				end(utteranceId, null);
			}

			@Override
			public void onError(String utteranceId) {
				end(utteranceId, new SpeechError(ERROR_PLAY, "播放失败"));
			}
		});
	}

	/**
	 * @param params 讯飞云服务的参数（如appid），平台的语音引擎用不到
	 */
	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		return new SynthesizerPlayer(context);
	}

	/**
	 * The platform has no voices by these names: the engine's Chinese voice reads the text.
	 */
	public void setVoiceName(String voiceName) {
		mVoiceName = voiceName;
	}

	public void playText(String text, String params, SynthesizerPlayerListener listener) {
		mListener = listener;
		mPlayId++;
		mPendingText = null;
		if (mInitFailed) {
			end(utteranceId(), new SpeechError(ERROR_ENGINE, "没有可用的语音引擎"));
			return;
		}
		speak(text);
	}

	private void speak(String text) {
		if (mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId()) != TextToSpeech.SUCCESS) {
			// The engine is not bound yet: onInit reads it.
			mPendingText = text;
		}
	}

	private String utteranceId() {
		return "play" + mPlayId;
	}

	/**
	 * Tells the listener, on the main thread, that the play with this id ended, unless another play
	 * or a cancel came since.
	 */
	private void end(final String utteranceId, final SpeechError error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (utteranceId.equals(utteranceId()) && mListener != null) {
					mListener.onEnd(error);
				}
			}
		});
	}

	public void cancel() {
		mPlayId++;
		mPendingText = null;
		mTts.stop();
	}

	public void destory() {
		cancel();
		mTts.shutdown();
	}
}
