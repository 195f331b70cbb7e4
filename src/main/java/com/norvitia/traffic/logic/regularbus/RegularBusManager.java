/*
 * Sends shuttle-bus create and edit requests, plus add-favourite and delete-favourite requests,
 * and reports each result to the user. Each public method passes its own Handler to
 * RegularBusRequest and then shows BaseActivity's network dialog. The matching handler closes that
 * dialog and, for what 300, parses the reply with ResponsePaseUtil, treating code "1" as success;
 * 310 and 311 show a short network error toast. Successful create, edit and add-favourite replies
 * finish the activity, while a successful delete refreshes the adapter given to deleteFavorites.
 * Every path casts the activity to BaseActivity, so it must be one.
 */
package com.norvitia.traffic.logic.regularbus;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.regularbus.RegularBusAdapter;
import com.norvitia.traffic.service.request.RegularBusRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;

import java.util.Map;

public class RegularBusManager {

	private String TAG = RegularBusManager.class.getSimpleName();

	private Activity activity = null;
	/**
	 * Created once in the constructor and shared by all four requests.
	 */
	RegularBusRequest regularBusRequest = null;

	/**
	 * Used only by deleteFavoritesHandler; each deleteFavorites call replaces it, so with two
	 * deletes in flight both replies refresh the latest adapter.
	 */
	private RegularBusAdapter regularBusAdapter = null;

	public RegularBusManager(Activity activity) {
		this.activity = activity;
		regularBusRequest = new RegularBusRequest();
	}

	/**
	 * 添加班车
	 * 
	 */
	public void addRegularBus(String shuttlename, String shuttleNumber,
			String username, String password) {
		// The request is sent before the dialog is shown. The handlers use the looper of the
		// thread that built this manager, so when that thread makes this call, the reply cannot be
		// handled, or the dialog closed, until this method returns.
		regularBusRequest.addRegularBus(addHandler, shuttlename, shuttleNumber,
				username, password);
		((BaseActivity) activity).showNetDialog(R.string.tips_str,
				R.string.net_work_request_str);
	}

	/**
	 * 编辑班车
	 * 
	 */
	public void eidtRegularBus(String id, String shuttlename,
			String shuttleNumber, String username, String password) {
		regularBusRequest.editRegularBus(editHandler, id, shuttlename,
				shuttleNumber, username, password);
		((BaseActivity) activity).showNetDialog(R.string.tips_str,
				R.string.net_work_request_str);
	}

	/**
	 * 创建收藏
	 * 
	 */
	public void createFavorites(String id, String username, String password) {
		regularBusRequest.createFavorites(createFavoritesHandler, id, username,
				password);
		((BaseActivity) activity).showNetDialog(R.string.tips_str,
				R.string.net_work_request_str);
	}

	/**
	 * 删除收藏
	 * 
	 */
	public void deleteFavorites(String id, String username, String password,
			RegularBusAdapter adapter) {
		// Set before the request because the success branch of deleteFavoritesHandler calls
		// notifyDataSetChanged on it.
		this.regularBusAdapter = adapter;
		regularBusRequest.deleteFavorites(deleteFavoritesHandler, id, username,
				password);
		((BaseActivity) activity).showNetDialog(R.string.tips_str,
				R.string.net_work_request_str);
	}

	private Handler deleteFavoritesHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity != null) {
				((BaseActivity) activity).closeNetDialog();

				// The dialog is closed before the switch, so every reply code dismisses it,
				// including codes the switch does not handle.
				int what = msg.what;
				Object obj = msg.obj;

				switch (what) {
				case 300:

					try {
						Map<String, Object> map = ResponsePaseUtil
								.getInstance().parseResponse((String) obj);
						// A null map or a missing code is reported as a network failure rather
						// than as a server rejection.
						if (map != null && map.get("code") != null) {
							// toString lets both the string "1" and an Integer 1 count as success.
							String code = map.get("code").toString();
							// A missing msg becomes an empty string, so failure toasts never show
							// "null".
							String msgTmp = map.get("msg") == null ? "" : map.get("msg").toString();
							if ("1".equals(code)) {
								Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT)
										.show();
								// Only notifies the adapter; nothing here removes the deleted item
								// from its data.
								regularBusAdapter.notifyDataSetChanged();// 更新画面

							} else {
								Toast.makeText(activity, "删除失败 " + msgTmp,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, "网络错误，删除失败，请重试！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						// Parse errors and an obj that is not a String end here: the dialog is
						// already closed, but no toast is shown.
						e.printStackTrace();
					}
					break;
				// Both codes share the same short network error message.
				case 310:
				case 311:
					ActivityUtil.showToast(activity, R.string.net_error_short,
							Toast.LENGTH_SHORT);
					break;
				}
			}
		}
	};

	private Handler createFavoritesHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity != null) {
				((BaseActivity) activity).closeNetDialog();

				int what = msg.what;
				Object obj = msg.obj;

				switch (what) {
				case 300:

					try {
						Map<String, Object> map = ResponsePaseUtil
								.getInstance().parseResponse((String) obj);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							String msgTmp = map.get("msg") == null ? "" : map.get("msg").toString();
							if ("1".equals(code)) {
								Toast.makeText(activity, "收藏成功", Toast.LENGTH_SHORT)
										.show();
								// Closes the requesting screen once the favourite is saved.
								activity.finish();
							} else {
								// Unlike delete, the server's msg is shown alone with no failure
								// prefix, and it may be empty.
								Toast.makeText(activity, msgTmp,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(activity, "网络错误，收藏失败，请重试！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 310:
				case 311:
					ActivityUtil.showToast(activity, R.string.net_error_short,
							Toast.LENGTH_SHORT);
					break;
				}
			}
		}
	};

	/**
	 * Handler，处理添加班车请求返回
	 */
	private Handler addHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity != null) {
				((BaseActivity) activity).closeNetDialog();

				int what = msg.what;
				Object obj = msg.obj;

				switch (what) {
				case 300:

					try {
						Map<String, Object> map = ResponsePaseUtil
								.getInstance().parseResponse((String) obj);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							String msgTmp = map.get("msg") == null ? "" : map.get("msg").toString();
							if ("1".equals(code)) {
								Toast.makeText(activity, "创建成功",
										Toast.LENGTH_SHORT).show();

								// Creation succeeded, so the form screen is closed.
								activity.finish();
							} else {
								Toast.makeText(activity, msgTmp,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Same fallback as the other handlers, with wording for creation.
							Toast.makeText(activity, "网络错误，创建失败，请重试！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 310:
				case 311:
					ActivityUtil.showToast(activity, R.string.net_error_short,
							Toast.LENGTH_SHORT);
					break;
				}
			}

		}
	};

	/**
	 * Handler，处理编辑班车请求返回
	 */
	private Handler editHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (activity != null) {
				((BaseActivity) activity).closeNetDialog();

				int what = msg.what;
				Object obj = msg.obj;

				switch (what) {
				case 300:

					try {
						Map<String, Object> map = ResponsePaseUtil
								.getInstance().parseResponse((String) obj);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							String msgTmp = map.get("msg") == null ? "" : map.get("msg").toString();
							if ("1".equals(code)) {
								Toast.makeText(activity, "修改成功",
										Toast.LENGTH_SHORT).show();
								// Closes the edit screen after the server accepts the change.
								activity.finish();

							} else {
								Toast.makeText(activity, msgTmp,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// Reached when the reply cannot be parsed into a map with a code.
							Toast.makeText(activity, "网络错误，修改失败，请重试！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 310:
				// Matches the 310/311 handling of the other three handlers.
				case 311:
					ActivityUtil.showToast(activity, R.string.net_error_short,
							Toast.LENGTH_SHORT);
					break;
				}
			}

		}
	};
}
