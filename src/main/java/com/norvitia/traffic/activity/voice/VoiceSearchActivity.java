/*
 * Voice search screen: tapping the microphone image stops any VoiceService playback and opens the
 * iFlytek recognizer dialog, which is created, logged in and configured on the first tap and shown
 * again on every tap. The recognition callback collects the first result of each batch, and after
 * the last batch it sends the text through SearchRequest, whose reply arrives at searchhandler.
 * That handler parses the reply and either opens VideoPointPreviewActivity with the found points
 * and the spoken text, or shows a toast. Baidu StatService is told of resume and pause, and it
 * records login failures, empty results and successful launches.
 */
package com.norvitia.traffic.activity.voice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SpeechListener;
import com.iflytek.speech.SpeechUser;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.video.VideoPointPreviewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.SearchRequest;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VoiceSearchActivity extends BaseActivity implements View.OnClickListener{
	private  RecognizerDialog recognizerDialog = null; //语音识别
	private ImageView voice_pic = null;
	private Context mContext;
	private TextView titleTextView = null;
	private String searchText;
	/**
	 * One shared toast whose text is replaced, so a new message supersedes the one on screen
	 * instead of queueing behind it.
	 */
	private Toast mToast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityTitle = getString(R.string.title_zxzs);
		mContext = this;
		setContentView(R.layout.voicesearch);
		mToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		voice_pic = (ImageView)findViewById(R.id.voicepic);
		initView();
		setListener();
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	private void initView() {
		titleTextView = (TextView) this.findViewById(R.id.top_title);
		titleTextView.setText("智行助手");
	}
	private void setListener() {
		voice_pic.setOnClickListener(this);
	}
	/**
	 * 讯飞语音
	 */
	private void initiflytek(){ 
		/* 语音识别--开始 */
		if (recognizerDialog == null ) {
			// The dialog is built on the first call only. Later taps reuse it together with its
			// listener, so the login and the engine setup also run once per activity.
			recognizerDialog = new RecognizerDialog(this,"appid="+ Variable.App_id);

			/**
			 * 登录讯飞
			 */
			SpeechUser.getUser().login(this, null, null, "appid="+ Variable.App_id,
					loginListener);
			/**
			 * 设置参数并增加回调接口
			 */
			recognizerDialog.setListener(mRecoListener);
			
			/**
			 * 设置语法id、热词id
			 */
			recognizerDialog.setEngine("poi", "江苏省南京市", null);

		}
	
		// Shown on every tap, including the first one right after setup.
		recognizerDialog.show();
		
	}
	/**
	 * 登录讯飞监听（设置）
	 */
	private SpeechListener loginListener = new SpeechListener() {
		public void onData(byte[] data) {
		}

		// A non-null error means the login failed: the user sees a connection-failure toast and a
		// failure event is recorded. Success does nothing.
		public void onEnd(SpeechError error) {
			if(error!=null){
				mToast.setText("连接失败");
				mToast.show();
				StatService.onEvent(mContext,"LaunchVoiceSearch","FAIL_VOICE_LOGIN_FAIL");
			}
		}

		@Override
		public void onEvent(int arg0, Bundle arg1) {
			
		}
	};
	
	/**
	 * 语音识别结果回调，取第一个结果进行搜索
	 */
	private RecognizerDialogListener mRecoListener = new RecognizerDialogListener() {
		private StringBuilder voiceText = new StringBuilder();

		@Override
		public void onEnd(SpeechError error) {
			// Clearing here drops partial text from a session that ended without a last result, so
			// it cannot prefix the next session's text.
			voiceText.setLength(0);
		}

		@Override
		public void onResults(ArrayList<RecognizerResult> results,
				boolean isLast) {
			// The first result of each callback is collected, and the search is sent only once the
			// last callback arrives. Its text is kept so it can be passed to the result screen.
			if (!results.isEmpty()) {
				voiceText.append(results.get(0).text);
			}
			// If no text was collected by the last batch, nothing is searched and no message
			// appears.
			if (isLast && voiceText.length() > 0) {
				searchText = voiceText.toString();
				voiceText.setLength(0);
				SearchRequest searchrequest = new SearchRequest();
				searchrequest.search(searchText, searchhandler);
			}

		}
	};
	private Handler searchhandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The message code selects the outcome: 300 is handled as a reply whose obj is the
			// response string, 310 and 311 as network errors, and any other code is ignored.
			int commandID = msg.what;
			Object obj = msg.obj;
			switch (commandID) {
			case 300:
				try{
					
					List<Map<String,Object>> allList = new ArrayList<Map<String,Object>>();
					Map<String,Object> map = ResponsePaseUtil.getInstance().parseResponse((String)obj);
					
					// A null parse result shows no message at all. Any exception during parsing is
					// printed and the not-found message is shown.
					if(map != null){
						// A missing objlist makes size() throw, which lands in the catch and shows
						// the not-found message.
						ArrayList<Map<String,Object>> objlist = (ArrayList<Map<String, Object>>) map.get("objlist");
						for(int i=0;i<objlist.size();i++){
							Map<String,Object> object = (Map<String,Object>)objlist.get(i);
							allList.add(object);
						}
						if(!allList.isEmpty()){
							Intent intent = new Intent();
							intent.setClass(VoiceSearchActivity.this, VideoPointPreviewActivity.class);
							intent.putExtra("com.norvitia.traffic.videopreviewmode", 2);
							intent.putExtra("com.norvitia.traffic.searchBy", "VR");//VR表示语音搜索
							if(!Util.isStringEmpty(searchText))
								intent.putExtra("com.norvitia.traffic.searchText", searchText);
							// The found points travel as a serializable extra under allList, next
							// to preview mode 2, the VR source tag and, when non-empty, the spoken
							// text.
							Bundle bundle = new Bundle();
							bundle.putSerializable("allList", (Serializable) allList);
							intent.putExtras(bundle);
							startActivity(intent);
							// A successful launch is recorded with the device id as the event
							// label.
							StatService.onEvent(mContext,"LaunchVoiceSearch",Variable.DEVICE_ID);
						} else {
							mToast.setText("未找到路况！");
							mToast.show();
							StatService.onEvent(mContext,"LaunchVoiceSearch","FAIL_NO_DATA");
						}
					}
				} catch(Exception e){
					e.printStackTrace();
					mToast.setText("未找到路况！");
					mToast.show();
				}
				break;
				
			// 网络错误
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
			
		}
	};
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.voicepic:
				// Any playing VoiceService audio is stopped before the recognizer opens; when
				// getInstance returns null, nothing is stopped.
				VoiceService service = VoiceService.getInstance();
				if (service != null)
					service.stopPlayBack();
				initiflytek();
				break;
			
		}

	}
}
