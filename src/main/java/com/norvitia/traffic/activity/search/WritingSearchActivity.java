/*
 * Text and voice search screen. A typed keyword is saved to the SearchDao history and then opens
 * NearActivity through the shared Variable.searchKey. A recognized voice phrase opens NearActivity
 * directly without being saved. MyAdapter shows the history newest first and reloads it from the
 * database for every row, and refresh re-reads it after deletions and on resume. A handler turns a
 * response with message code 300 into a result list for VideoPointPreviewActivity.
 */
package com.norvitia.traffic.activity.search;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.video.VideoPointPreviewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.advertising.AdvertisingManager;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WritingSearchActivity extends BaseActivity {
	ListView myList;
	MyAdapter adapter;
	Context mContext;
	/**
	 * The history limit: save drops the oldest entry once more than size - 1 (7) are stored, so at
	 * most 8 remain after an insert.
	 */
	int size = 8;
	/**
	 * This initializer runs before onCreate assigns mContext, so it is built with a null context.
	 * onCreate replaces it with a DAO built on the activity.
	 */
	SearchDao db = new SearchDao(mContext);
	/**
	 * The history as last loaded. getCount reads its size, while getView reloads it and reverses
	 * it to newest first.
	 */
	List<String> his = new ArrayList<String>();
	List<Map<String, Object>> allList = new ArrayList<Map<String, Object>>();
	/**以下为title模块 @标题 */
	private TextView top_title = null;

	
	private ProgressDialog pd;
	/**
	 * Set to the keyword on every save. The result handler forwards it as an extra when it is not
	 * empty.
	 */
	private String searchText;
	/** 以下为voice模块 */
	private ImageView img_voice = null;

	/** 以下为编辑框模块 */
	private EditText editText = null;
	
	private ImageView img_delete = null;

	/** 以下为search模块 */
	private TextView btn_search = null;
	
	private Button btn_back = null;
	
	/** 以下为Advertising模块 */
	private RelativeLayout ad_layout = null;
	
	private ImageView iv_ad = null;
	
    /**以下为voice识别*/
    private RecognizerDialog recognizerDialog = null;
	
	// 搜索框的事件监听器
	View.OnKeyListener onkey = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// Only the Enter key's key-up runs a search and returns true to consume the event.
			// Every other key returns false so the EditText handles it normally.
			boolean condition = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER
					&& event.getAction() == KeyEvent.ACTION_UP) {

				InputMethodManager imm = (InputMethodManager) v.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
                //保存搜索项
				searchItem(new View(mContext));

				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							InputMethodManager.RESULT_UNCHANGED_SHOWN);
				}
				condition = true;
			}
			return condition;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before setAdapter and setLinstener because both use the views it looks
		// up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writing_search);
		initView();
		adapter = new MyAdapter(this);

		mContext = this;
		db = new SearchDao(mContext);
		his = this.db.query();

		// The history container is hidden when nothing is stored. refresh later shows it again
		// once entries exist.
		if (his.size() == 0) {
			((LinearLayout) findViewById(R.id.linearlayout))
					.setVisibility(View.GONE);
		}
		myList.setAdapter(adapter);
		setLinstener();
	}
	
	private void initView(){
		/** 以下为voice模块 */
		img_voice = (ImageView) findViewById(R.id.img_voice);
		img_delete = (ImageView)findViewById(R.id.img_delete);
		
		/**
		 * 以下为title模块 @title
		 */
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("路况搜索");
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		myList = (ListView) findViewById(R.id.list_search);
		editText = (EditText) findViewById(R.id.et_text);
		btn_search = (TextView) findViewById(R.id.tv_search);	
		
		ad_layout = (RelativeLayout) findViewById(R.id.ad_layout);
		iv_ad = (ImageView) findViewById(R.id.iv_ad);
	}
	
	private void setLinstener(){
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		editText.setOnKeyListener(onkey);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {		
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// An empty box shows the voice icon, and any text swaps it for the clear icon.
				// Clearing the text therefore brings the microphone back.
				String text = editText.getText().toString();
				if(Util.isStringEmpty(text)){
					img_voice.setVisibility(View.VISIBLE);
					img_delete.setVisibility(View.GONE);
				}else{
					img_voice.setVisibility(View.GONE);
					img_delete.setVisibility(View.VISIBLE);
				}	
			}
		});
		img_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearSearKey();				
			}
		});
		img_voice.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				voiceSearch(arg0);			
			}
		});
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchItem(new View(mContext));
			}
		});
	}
	/**
	 * 统计时使用
	 */
	@Override
	protected void onResume() {
		super.onResume();
		AdvertisingManager adManager = new AdvertisingManager(this);
		adManager.showAdByPlaceID(4, ad_layout, iv_ad);
		// Reloading here picks up history changes made while another screen was in front. Clearing
		// the box resets the icons through the text watcher.
		refresh();
		clearSearKey();
		// 参数为需要进行百度移动统计的Activity
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 参数为需要进行百度移动统计的Activity
		StatService.onPause(this);
	}

	/**
	 * 返回键是指退出
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity with a fade animation and still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 清除搜索关键字
	 */
	private void clearSearKey(){
		editText.setText("");
	}
	
	// search方法编辑框按钮的searchbutton专因此事件
	public void searchItem(View view) {
		// 搜索文本框的输入的key
		String message = editText.getText().toString();
		Log.d("message", message);
		if (Util.isStringEmpty(message)) {
			Toast mToast = Toast.makeText(mContext,
					R.string.searchtextcantbenull, Toast.LENGTH_LONG);
			mToast.show();
		} else {
			// 如果编辑框里面的值不为空
			search(message);
		}
	}
	
	/**
	 * Saves first so the history is updated before navigation. The keyword reaches NearActivity
	 * through the static Variable.searchKey, and the intent marks the launch as a search.
	 */
	private void search(String message){
		save(message);
		Variable.searchKey = message;
		Intent intent = new Intent(mContext, NearActivity.class);
		intent.putExtra("launch_type", "search");
		startActivity(intent);
		StatService.onEvent(mContext, "TextSearch", message);
	}

	// 保存搜索记录
	private void save(String message) {
		// Dedup pass: an existing equal key is removed, so re-searching it moves it to the end of
		// the table rather than adding a duplicate.
		searchText = message;
		int state = 0;
		// 每次保存相同的key,去掉当前的key,以更新最新的key到最后记录
		this.his = this.db.query();
		for (int i = 0; i < this.his.size(); i++) {
			if (this.his.get(i).equals(message)) {
				state = 1;
			}
		}

		//当查询记录存在则删除记录
		if (state == 1) {
			// Deletes every row with this key, including duplicates.
			this.db.delete(message);
		}
		//查询最新的历史记录
		this.his = this.db.query();
		// 当最后的记录个数大于数据库规定的个数时，清空最老的记录
		if (this.his.size() > size - 1) {
			this.db.delete(this.his.get(0));
		}
		// 插入当前的key记录
		this.db.insert(message);
	}

	// 自定义ListView内容
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater myInflater;

		@Override
		public int getCount() {
			//当前的历史记录的个数
			return his.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Rows are addressed only by position, since getView reads his directly.
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		// view中的对象 （view中的子模块）
		public class ViewHolder {
			public TextView text;
			public ImageButton btn;
		}

		public MyAdapter(Context context) {
			myInflater = LayoutInflater.from(context);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// 获得视图模块
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(R.layout.search_list, null);
				holder.text = (TextView) convertView
						.findViewById(R.id.search_item);
				holder.btn = (ImageButton) convertView.findViewById(R.id.btn_del);
                convertView.setTag(holder);
				holder.btn.setVisibility(View.VISIBLE);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
            //从数据库中读出所有的历史记录
			his = db.query();
			
			//集合中倒序
			Collections.reverse(his);

			final String search = his.get(position);
			holder.text.setText(search);
			//删除按钮的处理
			holder.btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Deletion happens only after confirmation. It removes all rows with this key
					// and then refresh re-reads the list and updates the container.
					new AlertDialog.Builder(mContext)
							.setMessage("确定删除" + search + "吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											db.delete(search);
											refresh();

										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();

				}
			});
			
			//搜素记录附上text的点击时间
			holder.text.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// search already saves the key. The second save then finds it at the end,
					// deletes it and inserts it again, so it stays last.
					search(search);
					save(search);	
				}
			});
			return convertView;
		}
	}
	
	/**
	 * 更新历史记录
	 */
	private void refresh() {
		his = db.query();
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
		// An empty history hides the whole container, and a non-empty one shows it. The adapter
		// then redraws from the reloaded list.
		if (his.size() == 0) {
			linearlayout.setVisibility(View.GONE);
		} else {
			linearlayout.setVisibility(View.VISIBLE);
		}
		adapter.notifyDataSetChanged();
	}

	
	/** 以下为语音识别代码 */
	public void voiceSearch(View v) {
		// Any playback from the voice service is stopped before recognition starts.
		VoiceService voiceInstance = VoiceService.getInstance();
		if(voiceInstance != null){
			voiceInstance.stopPlayBack();
		}
		initiflytek();		
	}
	
	/**以下为语音识别*/
	private void initiflytek() {
		// 启动语音识别Dialog
		if (recognizerDialog == null) {
			recognizerDialog = new RecognizerDialog(this, "appid="
					+ Variable.App_id);
			SpeechUser.getUser()
					.login(this, null, null,
							"appid=" + Variable.App_id, loginListener);
			recognizerDialog.setListener(mRecoListener);
			recognizerDialog.setEngine("poi", "江苏省南京市", null);
		}
		recognizerDialog.show();
	}

	/*搜索数据返回操作*/
	private Handler searchhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Any progress dialog is dismissed before the response is handled, whatever the
			// message code.
			if (pd != null) {
				pd.dismiss();
			}

			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			// Only code 300 is handled. The message object is parsed as a response string, and its
			// "objlist" entry is copied into allList.
			case 300: {
				try {
					// Results from an earlier response are cleared first so they don't mix with
					// these.
					allList.clear();
					Map<String, Object> map = null;
					map = ResponsePaseUtil.getInstance()
							.parseResponse((String) object);
					if (map != null) {
						ArrayList<Map<String, Object>> objlist = (ArrayList<Map<String, Object>>) map
								.get("objlist");
						for (int i = 0; i < objlist.size(); ++i) {
							Map<String, Object> obj = objlist.get(i);
							allList.add(obj);
						}

						if (allList.size() > 0) {
							String message = editText.getText().toString();
					
							// Only a non-empty box is saved to history, and that save also updates
							// searchText.
							if (message != null && !"".equals(message)) {
								save(message);
							}
							
							Intent intent = new Intent();
							intent.setClass(WritingSearchActivity.this,
									VideoPointPreviewActivity.class);
							intent.putExtra("com.norvitia.traffic.videopreviewmode",
									2);
							// Fixed extras: preview mode 2 and search source "VR". The results
							// travel as a serializable ArrayList under "allList".
							intent.putExtra("com.norvitia.traffic.searchBy", "VR");

							if (!Util.isStringEmpty(searchText)) {
							
								intent.putExtra("com.norvitia.traffic.searchText",
										searchText);
							
							}
							Bundle bundle = new Bundle();
							// 把数据塞到intent里面去
							bundle.putSerializable("allList",
									(Serializable) allList);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							Toast mToast = Toast.makeText(mContext,
									R.string.nullresult, Toast.LENGTH_LONG);
							mToast.show();
						}
						// The box is cleared whenever parsing gave a map, whether or not results
						// were found.
						clearSearKey();
					}
				} catch (Exception e) {
					// Parse or cast failures, such as a missing "objlist", end up here and show
					// nothing to the user.
					e.printStackTrace();
				}
				break;
			}
			}
		}
	};

	/*语音识别回调*/
	private RecognizerDialogListener mRecoListener = new RecognizerDialogListener() {
		// Holds recognized text across the callbacks until the last one arrives. It is reset after
		// launching and in onEnd.
		private StringBuilder voiceText = new StringBuilder();

		public void onResults(ArrayList<RecognizerResult> results,
				boolean isLast) {
			// The first result of each callback is collected, and NearActivity starts only once the
			// last callback arrives. Voice text is not saved to history.
			if (!results.isEmpty()) {
				voiceText.append(results.get(0).text);
			}
			if (isLast && voiceText.length() > 0) {
				String text = voiceText.toString();
				voiceText.setLength(0);
				// 科大讯飞直接转到地图 NearActivity
				Intent intent = new Intent(mContext, NearActivity.class);
				intent.putExtra("launch_type", "search");
				Variable.searchKey = text;
				startActivity(intent);
			}
		}

		@Override
		public void onEnd(SpeechError arg0) {
			// Ending the session drops any partial text so it cannot prefix the next recognition.
			voiceText.setLength(0);
		}
	};

	/*语音登录的处理*/
	private SpeechListener loginListener = new SpeechListener() {

		@Override
		public void onEvent(int arg0, Bundle arg1) {
			//do nothing
		}

		@Override
		public void onEnd(SpeechError error) {
			//如果登录出现错误，这里告诉用户连接失败
			if (error != null) {
				Toast mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
				mToast.setText("连接失败");
				mToast.show();
				StatService.onEvent(mContext, "LaunchVoiceSearch",
						"FAIL_VOICE_LOGIN_FAIL");
			}
		}

		@Override
		public void onData(byte[] arg0) {
			//do nothing
		}
	};

	

}
