// Stand-in for the iFlytek speech SDK's RecognizerDialog (cloud speech service): there is no
// speech server, so the dialog has a text box where the user types the phrase. OK gives it back as
// one RecognizerResult (isLast true) and then ends the session; cancel ends it with no result.
package com.iflytek.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public class RecognizerDialog extends Dialog {
	private static final int ERROR_NO_SPEECH = 10118;

	private RecognizerDialogListener mListener;
	private EditText mEditText;
	// 讯飞云服务的识别引擎和参数，输入框用不到
	private String mEngine;
	private String mEngineParams;
	private String mGrammar;

	public RecognizerDialog(Context context, String params) {
		super(context);
		setTitle("语音识别");
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(24, 24, 24, 24);
		mEditText = new EditText(context);
		mEditText.setHint("请输入要说的话");
		mEditText.setSingleLine(true);
		layout.addView(mEditText);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		Button ok = new Button(context);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(mEditText.getText().toString().trim());
			}
		});
		buttons.addView(ok);
		Button cancel = new Button(context);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});
		buttons.addView(cancel);
		layout.addView(buttons);
		setContentView(layout);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mListener != null) {
					mListener.onEnd(null);
				}
			}
		});
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public void setEngine(String engine, String params, String grammar) {
		mEngine = engine;
		mEngineParams = params;
		mGrammar = grammar;
	}

	@Override
	public void show() {
		mEditText.setText("");
		super.show();
	}

	/**
	 * An empty box ends the session with an error and no result.
	 */
	private void finish(String text) {
		dismiss();
		if (mListener == null) {
			return;
		}
		if (text.length() == 0) {
			mListener.onEnd(new SpeechError(ERROR_NO_SPEECH, "没有输入"));
			return;
		}
		ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
		results.add(new RecognizerResult(text));
		mListener.onResults(results, true);
		mListener.onEnd(null);
	}
}
