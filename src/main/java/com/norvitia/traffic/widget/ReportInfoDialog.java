/*
 * Shows one traffic report, described by a Bundle of strings, in a centred window with its
 * picture, author, time and text, above a list of comments from the server and a field for adding
 * one. The constructor sizes the window and finds the views, then initData fills them and requests
 * the first page of comments. isHot and reportTime must be present in the Bundle, and reportType
 * too unless isHot is "1", because they are dereferenced directly. Sending a comment disables the
 * confirm button until a reply or a failure re-enables it, and a successful send adds the comment
 * to the list locally instead of reloading it.
 */
package com.norvitia.traffic.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class ReportInfoDialog extends BaseDialog {
	private Context mContext;

	private View convertView;

	private NoScrollListview listview;
	private ImageView reportIV;
	private TextView nickNameTV;
	private TextView timeTV;
	private TextView contentTV;
	private EditText inputET;
	private Button confirmBtn;

	/**
	 * Replaced by the constructor argument.
	 */
	private Bundle bundle = new Bundle();
	private SimpleAdapter adapter;
	/**
	 * Trimmed comment text kept between makeComplain and the insert reply, which uses it to build
	 * the local list entry.
	 */
	String input = "";

	/**
	 * Backing list of the adapter; each map must use the keys nickName, createTime and
	 * commnetContent that the adapter binds.
	 */
	private List<Map<String, Object>> complainList = new ArrayList<Map<String, Object>>();

	public ReportInfoDialog(Context context, int theme, Bundle bundle) {
		super(context, theme);

		this.bundle = bundle;
		this.mContext = context;

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.map_report_infowindow, null);

		setContentView(convertView);

		initView();
		initData();
	}

	private void initData() {

		String reportType = bundle.getString("reportType");

		// An isHot of "1" takes precedence over the type; an unlisted type leaves the layout's own
		// background.
		if (bundle.getString("isHot").equals("1")) {
			reportIV.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_hot));
		} else if (reportType.equals("100")) {
			reportIV.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_jam));
		} else if (reportType.equals("101")) {
			reportIV.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_accident));
		} else if (reportType.equals("102")) {
			reportIV.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_construction));
		} else if (reportType.equals("103")) {
			reportIV.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_happy));
		} else if (reportType.equals("104")) {
			reportIV.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.default_sad));
		}

		/**
		 * 当该图片有地址时，设置图片
		 */
		if (!Util.isStringEmpty(bundle.getString("picUrl"))) {
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			Drawable cachedImage = asyncImageLoader.loadDrawable(Variable.SERVER_IMAGE_URL + "/trafficreports/" + bundle.getString("picUrl"), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imgUrlTemString) {
					// 异步加载图片时回调方法
					if (imageDrawable != null) {
						reportIV.setBackgroundDrawable(imageDrawable);
					}
				}
			});

			if (cachedImage != null) {
				reportIV.setBackgroundDrawable(cachedImage);
			}
		}

		nickNameTV.setText(bundle.getString("nickName"));
		// Keeps what follows the first 11 characters, which for a yyyy-MM-dd HH:mm:ss value is the
		// HH:mm:ss part; a shorter string throws.
		timeTV.setText(bundle.getString("reportTime").substring(11));
		contentTV.setText(bundle.getString("reportContent"));

		// Binds the three keys of each comment map, in order, to the three text views of one row.
		adapter = new SimpleAdapter(mContext, complainList, R.layout.map_report_infowindow_item, new String[] { "nickName", "createTime", "commnetContent" }, new int[] { R.id.report_nickname_txt, R.id.report_time_txt, R.id.report_content_txt });
		listview.setAdapter(adapter);

		getComplain();

	}

	private void initView() {

		// Centres the window horizontally, lifts it by 50dp and makes it 30 pixels narrower than
		// the screen; at density 2.0 on a screen 1080 pixels wide, for example, y is -100 and
		// width is 1050. The cast needs mContext to be an Activity.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
		Window dialogWindow = getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		lp.y = -(int) (50 * dm.density);// 向上偏移50dp
		lp.width = dm.widthPixels - 30;
		dialogWindow.setAttributes(lp);

		reportIV = (ImageView) convertView.findViewById(R.id.report_iv);
		nickNameTV = (TextView) convertView.findViewById(R.id.nickname_tv);
		timeTV = (TextView) convertView.findViewById(R.id.time_tv);
		contentTV = (TextView) convertView.findViewById(R.id.content_tv);
		listview = (NoScrollListview) convertView.findViewById(R.id.complain_lv);
		inputET = (EditText) convertView.findViewById(R.id.input_et);
		confirmBtn = (Button) convertView.findViewById(R.id.confirm_btn);
		confirmBtn.setOnClickListener(this);

		inputET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
				// Only the button's look follows the text; a click with an empty field still
				// reaches makeComplain, which rejects it.
				if (s == null || s.length() == 0) {
					confirmBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gray_button_round_corner));
					confirmBtn.setTextColor(mContext.getResources().getColor(R.color.light_gray)); // 设置字体颜色
				} else {
					confirmBtn.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.green_button_round_corner));
					confirmBtn.setTextColor(mContext.getResources().getColor(R.color.white)); // 设置字体颜色
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == confirmBtn) {
			// Stays disabled until makeComplain rejects empty input or
			// insertUserCommentInfoHandler gets a reply, so one comment is not sent twice.
			confirmBtn.setClickable(false);
			makeComplain();
		}
	}

	private void getComplain() {
		StoreRequest storeRequest = new StoreRequest();
		// Asks for page 1 with up to 20 comments on this report; this class never requests a later
		// page.
		storeRequest.pageQueryUserCommentInfo(bundle.getString("reportId"), "101", 1, 20, pageQueryUserCommentInfoHandler);

	}

	@SuppressLint("HandlerLeak")
	private Handler pageQueryUserCommentInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);

					if (map != null && map.get("code") != null) {
						if (map.get("code").toString().equals("1")) {
							// Appends the server's objlist; a missing or non-list objlist throws
							// into the empty catch, which leaves the list as it was and shows no
							// message.
							complainList.addAll((List<Map<String, Object>>) map.get("objlist"));
							adapter.notifyDataSetChanged();
						} else {
							String msgString = Util.stringProtect(map.get("msg"));
							Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {

				}

				break;
			}
		}
	};

	private void makeComplain() {
		StoreRequest storeRequest = new StoreRequest();

		LoginManager loginManager = new LoginManager(mContext);

		input = inputET.getText().toString().trim();

		// Checked after trimming, so text made only of spaces counts as empty.
		if (Util.isStringEmpty(input)) {
			Toast.makeText(mContext, "吐槽内容不能为空哦", Toast.LENGTH_SHORT).show();
			confirmBtn.setClickable(true);
		} else {
			storeRequest.insertUserCommentInfo(loginManager.getMemberId(), LoginManager.getNickName(), bundle.getString("reportId"), input, "101", insertUserCommentInfoHandler);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler insertUserCommentInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			Object object = msg.obj;

			switch (what) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);

					if (map != null && map.get("code") != null) {
						// On success the new comment goes in at index 0 with the nickname and the
						// current time, so it appears at the top without a reload; the field and
						// input are then cleared.
						if (map.get("code").toString().equals("1")) {

							Map<String, Object> infoMap = new HashMap<String, Object>();
							infoMap.put("nickName", LoginManager.getNickName());
							infoMap.put("commnetContent", input);
							infoMap.put("createTime", Util.getDate("yyyy-MM-dd HH:mm:ss"));

							complainList.add(0, infoMap);
							adapter.notifyDataSetChanged();
							inputET.setText("");
							input = "";

						}
						// Every reply that has a code re-enables the button and shows the server's
						// msg, whether it succeeded or not.
						confirmBtn.setClickable(true);
						String msgString = Util.stringProtect(map.get("msg"));
						Toast.makeText(mContext, msgString, Toast.LENGTH_SHORT).show();

					} else {
						confirmBtn.setClickable(true);
					}
				} catch (Exception e) {
					// Unreadable replies re-enable the button without showing any message.
					confirmBtn.setClickable(true);
				}

				break;
			case 310:
			case 311:
				confirmBtn.setClickable(true);
				break;
			}
		}
	};

}
