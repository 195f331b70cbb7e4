// Stand-in for the iFlytek speech SDK's SynthesizerDialog (cloud speech service): a plain dialog
// showing the text while a SynthesizerPlayer (the platform's TextToSpeech) reads it. It closes and
// tells its listener when the reading ends or the user stops it.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;

public class SynthesizerDialog extends Dialog {
	private String mParams;
	private String mVoiceName;
	private String mText;
	private SynthesizerPlayer mPlayer;
	private SynthesizerDialogListener mListener;
	private boolean mEnded = false;
	private TextView mTextView;

	private SynthesizerPlayerListener mPlayerListener = new SynthesizerPlayerListener() {
		@Override
		public void onBufferPercent(int percent, int beginPos, int endPos) {
		}

		@Override
		public void onPlayBegin() {
		}

		@Override
		public void onPlayPaused() {
		}

		@Override
		public void onPlayPercent(int percent, int beginPos, int endPos) {
		}

		@Override
		public void onPlayResumed() {
		}

		@Override
		public void onEnd(SpeechError error) {
			end(error);
		}
	};

	public SynthesizerDialog(Context context, String params) {
		super(context);
		mParams = params;
		setTitle("语音播报");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		mTextView = new TextView(context);
		layout.addView(mTextView);
		Button stop = new Button(context);
		stop.setText("停止");
		stop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				end(null);
			}
		});
		layout.addView(stop);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				end(null);
			}
		});
	}

	public void setListener(SynthesizerDialogListener listener) {
		mListener = listener;
	}

	public void setVoiceName(String voiceName) {
		mVoiceName = voiceName;
	}

	public void setText(String text, String params) {
		mText = text;
		mTextView.setText(text);
	}

	@Override
	public void show() {
		super.show();
		mEnded = false;
		if (mPlayer == null) {
			mPlayer = SynthesizerPlayer.createSynthesizerPlayer(getContext(), mParams);
			mPlayer.setVoiceName(mVoiceName);
		}
		mPlayer.playText(mText, null, mPlayerListener);
	}

	/**
	 * Stops the reading and lets the engine go.
	 */
	@Override
	public void dismiss() {
		if (mPlayer != null) {
			mPlayer.destory();
			mPlayer = null;
		}
		super.dismiss();
	}

	private void end(SpeechError error) {
		if (mEnded) {
			return;
		}
		mEnded = true;
		dismiss();
		if (mListener != null) {
			mListener.onEnd(error);
		}
	}
}
