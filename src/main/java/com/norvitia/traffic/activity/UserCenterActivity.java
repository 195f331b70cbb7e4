/*
 * Shows the logged-in user's profile page and routes its rows to other screens. onCreate binds the
 * views once through initView; each onResume refills them from LoginManager through initData and
 * asks LoginRequest for the unread message count, which querynewdataHandler shows as a number and
 * a badge. onClick compares the clicked view against the fields and opens a nickname dialog, a web
 * page, a confirmation before logout, other activities, or a share. A confirmed nickname is kept
 * in the nickName field, sent by updateUserInfo, and written back by modifyUserInfoHandler only
 * when the server answers with code "1".
 */
package com.norvitia.traffic.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.base.MainActivityGroup;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.LoginRequest;
import com.norvitia.traffic.service.request.MobileRequest;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.InputDialog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class UserCenterActivity extends BaseActivity {

	/**
	 * Holds the nickname from the last confirmed dialog; modifyUserInfoHandler reads it when the
	 * reply arrives, so it must still hold the sent value by then.
	 */
	String nickName = "";
	private Context mContext;
	private RelativeLayout telephoneRL,membershipRL,feedbackRL,shareRL,mailRL,setRL;
	private ImageView messageNewIV,feedBackIV,shareIV;
	private TextView nicknameTV,iuIdTV,experienceTV,integralTV,messageBoxTV,telephoneTV,mailTV,logOutTV;
	private View mailLineV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.user_center_new);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The refresh runs in onResume, not onCreate, so values changed in screens opened from
		// here, such as the bound mobile number, show up again after returning.
		initData();
		notifyMessage();
	}

	public void notifyMessage() {
		LoginRequest loginRequest = new LoginRequest();
		loginRequest.querynewdata(querynewdataHandler);
	}

	@SuppressLint("HandlerLeak")
	private Handler querynewdataHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int resultCode = msg.what;
			Object object = msg.obj;
			switch (resultCode) {
			// Only result 300 is handled. The "sta" key only has to be present, its value is not
			// checked. A missing data map or num entry throws, the catch swallows it, and the
			// badge stays as it was.
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);
					if (map == null) {
						return;
					}
					if (map.get("sta") == null) {
						return;
					}
					Map<String, Integer> data = (Map<String, Integer>) map.get("data");
					int messageNew = data.get("num");
					// A count of 0 uses INVISIBLE rather than GONE, so the badge still takes its
					// space in the layout.
					if (messageNew == 0) {
						messageNewIV.setVisibility(View.INVISIBLE);
					} else {
						messageNewIV.setVisibility(View.VISIBLE);
					}
					messageBoxTV.setText(messageNew + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler modifyUserInfoHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int resultCode = msg.what;
			Object object = msg.obj;
			// The progress dialog opened by updateUserInfo is closed before the switch, so it goes
			// away for every result code, including network errors.
			closeNetDialog();
			switch (resultCode) {
			case 300:
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					Map<String, Object> map = objectMapper.readValue((String) object, Map.class);
					if (map == null) {
						return;
					}
					if (map.get("code") == null) {
						return;
					}
					String code = map.get("code").toString();
					// A response with "code" but no "msg" reads it as an empty message.
					String msgStr = map.get("msg") == null ? "" : map.get("msg").toString();
					// Only code "1" stores and shows the new nickname, but the server's message is
					// shown in a toast either way.
					if ("1".equals(code)) {
						LoginManager.setNickName(nickName);
						nicknameTV.setText(nickName);
					}
					Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The checks are separate ifs rather than else-ifs; each click matches at most one of
		// them, because each compares against a different view or id.
		if (v == nicknameTV) {
			final InputDialog dialog = new InputDialog(mContext, R.style.AlertDialog);
			dialog.setTitle("修改昵称");
			new LoginManager(mContext);
			dialog.setContent(LoginManager.getNickName());
			dialog.show();
			dialog.setConfirmListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					nickName = dialog.getContent();
					// An empty name leaves the dialog open with a toast; only a non-empty name
					// dismisses it and sends the request.
					if (nickName.equals("")) {
						Toast.makeText(mContext, "昵称不能为空", Toast.LENGTH_SHORT).show();
					} else {
						dialog.dismiss();
						updateUserInfo();
					}
				}
			});
			// Length is counted in GB18030 bytes, where a Latin letter takes 1 byte and a Chinese
			// character 2, so the 14-byte cap allows 14 letters or 7 characters. The whole text
			// already in the field counts as well; with 6 letters there, pasting 5 Chinese
			// characters gives 6 + 10 = 16 > 14, so the paste is dropped whole. If the encoding is
			// missing, every insertion is rejected.
			dialog.setContentFilter(new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					try {
						int lenofdest = dest.toString().getBytes("GB18030").length;
						int lenofSource = source.toString().getBytes("GB18030").length;
						int maxBytes = 14;
						if (lenofdest + lenofSource > maxBytes) {
							Toast.makeText(mContext, "昵称不能超过14个字符", Toast.LENGTH_SHORT).show();
							return "";
						} else {
							if (source.length() < 1 && dend - dstart >= 1) {
								return dest.subSequence(dstart, dend - 1);
							}
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return "";
					}
					return source;
				}
			});
		}
		// The message box row has no field, so it is matched by id.
		if (v.getId() == R.id.message_box_rl) {
			Bundle bundle = new Bundle();
			bundle.putString("title", "消息箱");
			bundle.putString("url", "http://www.citytraffic.example/manager/zxnjcms/Mess/List/cate.html");
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		if (v == logOutTV) {
			new AlertDialog.Builder(this).setTitle("警告！").setMessage("您确定要退出账号吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The username is read from preferences before clearLoginInfo runs,
							// because the favorites cache key is that name followed by
							// "FavoritesCatch".
							CacheOpt db = new CacheOpt();
							String username = SharePreferencesSettings.getStringValue(mContext,"loginUserName");
							db.delete(username+"FavoritesCatch",mContext);
							LoginManager loginManager = new LoginManager(UserCenterActivity.this);
							LoginActivity.clearSinaLoginInfo(UserCenterActivity.this);
							loginManager.clearLoginInfo(UserCenterActivity.this);
							Toast.makeText(UserCenterActivity.this, "退出成功", Toast.LENGTH_SHORT).show();
							// After logout the shared MainActivityGroup is switched to page index
							// 3.
							MainActivityGroup.getInstance().switchPage(3);
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}
		if (v == telephoneRL) {
			startActivity(new Intent(mContext, BindMobileActivity.class));
		}
		if (v == membershipRL) {
			startActivity(new Intent(mContext, EcardActivity.class));
		}
		if (v == feedbackRL) {
			// Clearing the stored flag before hiding the dot keeps the dot hidden when initView
			// runs again later.
			new LoginManager(mContext).setFeedBackRedPointVisible(false);
			feedBackIV.setVisibility(View.GONE);
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("title", "意见反馈");
			bundle.putString("url", "http://www.citytraffic.example/manager/zxnjcms/Mess/FeedBack/index.html");
			intent.putExtras(bundle);
			intent.setClass(mContext, WebViewActivity.class);
			startActivity(intent);
		}
		if (v == shareRL) {
			new LoginManager(mContext).setShareRedPointVisible(false);
			shareIV.setVisibility(View.GONE);
			ShareContent picContent = new ShareContent();
			String shareText = getString(R.string.share_str);
			picContent.setContent(shareText);
			picContent.setTitle("欢迎访问" + getString(R.string.app_name));
			// The share image is read from a fixed file under FusionCode.SDCARD_FILE_PATH, and
			// pic_share_theme_style, inherited from BaseActivity, opens the share UI.
			picContent.addImageByLocalUrl(FusionCode.SDCARD_FILE_PATH + "/zxnj_erweima.png");
			pic_share_theme_style(picContent);
			StatService.onEvent(mContext, "InfoShared", "推荐应用");
		}
		if (v == setRL) {
			startActivity(new Intent(mContext, SettingActivity.class));
		}

	}

	private void initView() {
		
		showTop("个人中心", "");
		findViewById(R.id.btn_back).setVisibility(View.GONE);
		
		nicknameTV = (TextView) findViewById(R.id.nickname_tv);
		nicknameTV.setOnClickListener(this);
		iuIdTV = (TextView) findViewById(R.id.iuId_tv);
		experienceTV = (TextView) findViewById(R.id.experience_tv);
		integralTV = (TextView) findViewById(R.id.integral_tv);
		
		findViewById(R.id.message_box_rl).setOnClickListener(this);
		messageBoxTV = (TextView) findViewById(R.id.message_box_tv);
		messageNewIV = (ImageView) findViewById(R.id.message_iv);
		// The badge stays hidden until querynewdataHandler reports a nonzero count.
		messageNewIV.setVisibility(View.INVISIBLE);
		
		telephoneRL = (RelativeLayout) findViewById(R.id.telephone_rl);
		telephoneRL.setOnClickListener(this);
		telephoneTV = (TextView) findViewById(R.id.telephone_tv);
		
		mailRL = (RelativeLayout) findViewById(R.id.mail_rl);
		mailRL.setOnClickListener(this);
		mailLineV = (View) findViewById(R.id.mail_line_v);
		mailTV = (TextView) findViewById(R.id.mail_tv);

		membershipRL = (RelativeLayout) findViewById(R.id.membership_rl);
		membershipRL.setOnClickListener(this);

		feedbackRL = (RelativeLayout) findViewById(R.id.feedback_rl);
		feedbackRL.setOnClickListener(this);
		feedBackIV = (ImageView) findViewById(R.id.feedback_new_iv);
		// Both red dots are restored from flags that LoginManager stores, and the matching row
		// clicks clear them.
		feedBackIV.setVisibility(new LoginManager(mContext).getFeedBackRedPointVisible() ? View.VISIBLE : View.GONE);

		shareRL = (RelativeLayout) findViewById(R.id.share_rl);
		shareRL.setOnClickListener(this);
		shareIV = (ImageView) findViewById(R.id.share_new_iv);
		shareIV.setVisibility(new LoginManager(mContext).getShareRedPointVisible() ? View.VISIBLE : View.GONE);

		setRL = (RelativeLayout) findViewById(R.id.set_rl);
		setRL.setOnClickListener(this);

		logOutTV = (TextView) findViewById(R.id.logout_tv);
		logOutTV.setOnClickListener(this);
	}

	private void initData() {
		LoginManager loginManager = new LoginManager(mContext);
		nicknameTV.setText(LoginManager.getNickName());
		iuIdTV.setText("会员号 " + loginManager.getMemberId());
		experienceTV.setText(loginManager.getExperience());
		integralTV.setText(loginManager.getIntegral());
		telephoneTV.setText(loginManager.getMobile());
		// The email row and its divider are hidden when the stored login email has no "@";
		// otherwise the address is shown.
		if (!loginManager.getLoginEmail().contains("@")) {
			mailLineV.setVisibility(View.GONE);
			mailRL.setVisibility(View.GONE);
		}else {
			mailTV.setText(loginManager.getLoginEmail()); 
		}
	}

	private void updateUserInfo() {
		MobileRequest request = new MobileRequest();
		// The progress dialog is shown before the request is sent; modifyUserInfoHandler closes it
		// when any result arrives.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		HashMap<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("nickName", nickName);
		request.modifyUserInfo(paramMap, new LoginManager(mContext).getMemberId(), modifyUserInfoHandler);
	}

	//刷新我的消息红点
	public static final String ACTION_REFRESH_MY_RED_POINT = "com.norvitia.traffic.refreshMyRedPoint";
}
