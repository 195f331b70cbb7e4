/*
 * Lets the user search bus lines by number, keep a history of chosen lines and open a line's
 * station list. History from BusLineDao fills his and is drawn by HisAdapter. Pressing Enter sends
 * the text through BusLineRequest.search; searchhandler then fills lineList and swaps in
 * BusLineAdapter. Tapping a result saves it to history and, like tapping a history row, calls
 * BusLineRequest.lineDetail, whose reply reaches linedetailHandler to start LineDetailActivity.
 * The pd field holds the last progress dialog shown, and both handlers dismiss it.
 */
package com.norvitia.traffic.activity.bus;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.model.BusLine;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 公交首页
 */
public class BusLineActivity extends BaseActivity {

	Context mContext;
	ListView myList;
	BusLineAdapter buslineadapter;
	HisAdapter hisadapter;
	/**
	 * mContext is still null when fields are set up; onCreate replaces this instance with one
	 * built on the activity.
	 */
	BusLineDao db = new BusLineDao(mContext);
	List<BusLine> his = new ArrayList<BusLine>();
	List<BusLine> lineList = new ArrayList<BusLine>();
	/**
	 * History cap used by save: once this many entries are stored, adding a new one deletes the
	 * first entry that query returns.
	 */
	int size = 8;

	/**
	 * Shared by the search request and both detail requests; each new dialog replaces the previous
	 * reference.
	 */
	private ProgressDialog pd;
	
	// 标题布局，包括返回按钮
	private Button btn_back;
	private TextView top_title = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_line_search);
		
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("实时公交");// 设置标题

		// 返回
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setVisibility(View.VISIBLE);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		myList = (ListView) findViewById(R.id.list_search);
		mContext = this;
		db = new BusLineDao(mContext);
		his = db.query();
		// The adapter must exist before refresh runs, because refresh calls notifyDataSetChanged
		// on it.
		hisadapter = new HisAdapter(this);
		refresh();
		myList.setAdapter(hisadapter);
		
		
		SharePreferencesSettings spSettings = new SharePreferencesSettings();
		// Reads false until the notice's confirm button stores true, so the notice reappears on
		// each start until then; closing it any other way stores nothing.
		Boolean isFirstSearchStorage = SharePreferencesSettings
				.getBooleanValue(this, "notice_BusLineActivity_line", false);// 是否已显示过提示
		if (!isFirstSearchStorage) {
			AlertDialog.Builder localBuilder = new AlertDialog.Builder(mContext);
			localBuilder
				.setTitle("提示")
				.setMessage(
						"1. 本功能处于测试阶段，目前仅支持部分线路\n" +
						"2. 到站时间是根据车辆位置和实时路况计算所得，数据仅供参考")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface paramAnonymousDialogInterface,
									int paramAnonymousInt) {
								SharePreferencesSettings.setBooleanValue(
										BusLineActivity.this,
										"notice_BusLineActivity_line", true);
							}
						}).show();
		}

		EditText editText = (EditText) findViewById(R.id.bus_line_search);
		editText.setOnKeyListener(onkey);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String message = editText.getText().toString();
				ImageView searchDel = (ImageView)findViewById(R.id.search_delete);
				if (Util.isStringEmpty(message)) {
					refresh();
					myList.setAdapter(hisadapter);
					searchDel.setVisibility(View.INVISIBLE);
				} else {
					refresh();
					searchDel.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				
			}

		});
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Clears the search box on every resume; setText fires the TextWatcher, which with empty
		// text puts the history list back.
		View s = new View(mContext);
		searchDelete(s);
		StatService.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	//回车键触发搜索并收起软键盘
	View.OnKeyListener onkey = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean flag = false;
			// Acts only on the Enter key's release and returns true only then, so other keys and
			// the press event go on to the EditText.
			if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
				InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = new View(mContext);
				searchItem(view);
				if (imm.isActive())
					imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
				flag = true;
			}
			return flag;
		}
	};

	/**
	 * Hides the history header and divider first, so they stay hidden even when the empty-text
	 * toast appears. A non-empty query shows a cancelable progress dialog that searchhandler
	 * dismisses.
	 */
	public void searchItem(View view) {
		EditText editText = (EditText) findViewById(R.id.bus_line_search);
		TextView search_his = (TextView) findViewById(R.id.search_his);
		ImageView solid = (ImageView) findViewById(R.id.solid_line);
		// The history header is hidden while results are shown.
		search_his.setVisibility(View.GONE);
		solid.setVisibility(View.GONE);
		String message = editText.getText().toString();
		if (Util.isStringEmpty(message)) {
			Toast mToast = Toast.makeText(mContext, R.string.searchtextcantbenull, Toast.LENGTH_LONG);
			mToast.show();
		} else {
			pd = ProgressDialog.show(mContext,
					getString(R.string.search_loading),
					getString(R.string.search_loading2));
			pd.setCancelable(true);
			search(message);
		}
	}

	private void search(String buslinenum) {
		BusLineRequest buslinerequest = new BusLineRequest();
		buslinerequest.search(buslinenum, searchhandler);
	}

	/**
	 * A line counts as stored when both number and direction match, and such duplicates are left
	 * alone. For a new line, the cap check uses the list read before the insert: with 8 stored,
	 * the insert makes 9 and the first queried entry is deleted, leaving 8.
	 */
	private void save(BusLine busline) {
		his = db.query();
		int state = 0;
		for (int i = 0; i < his.size(); i++) {
			if (his.get(i).getBuslinenum().equals(busline.getBuslinenum())
					&&his.get(i).getDirection()
					.equals(busline.getDirection())) {
				state = 1;
			}
		}
		if (state == 0) {
			db.insert(busline);
			if (his.size() >= size) {
				db.delete(his.get(0).getBuslinenum(), his.get(0).getDirection());
			}
		}
	}

	/**
	 * Re-reads history and shows its header, hiding the list container when nothing is stored. It
	 * notifies hisadapter even while the list shows search results.
	 */
	private void refresh() {
		his = db.query();
		LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
		TextView search_his = (TextView) findViewById(R.id.search_his);
		ImageView solid = (ImageView) findViewById(R.id.solid_line);
		search_his.setVisibility(View.VISIBLE);
		solid.setVisibility(View.VISIBLE);
		if (his.size() == 0) {
			linearlayout.setVisibility(View.GONE);
		} else {
			linearlayout.setVisibility(View.VISIBLE);
		}
		hisadapter.notifyDataSetChanged();
	}

	/**
	 * Dismisses the progress dialog for every message. what 300 carries the response text; 310 and
	 * 311 only show a network-error toast.
	 */
	private Handler searchhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (pd != null) {
				pd.dismiss();
			}
			int action = msg.what;
			Object object = msg.obj;
			switch (action) {
			case 300:
				try {
					// Cleared first so an earlier result never mixes in, even when parsing fails
					// later.
					lineList.clear();
					Map<String, Object> map = ResponsePaseUtil.getInstance()
							.parseResponse((String) object);
					if (null != map && null != map.get("code")) {
						int code = (Integer) map.get("code");
						String message = "";
						if (null != map.get("msg")) {
							message = (String) map.get("msg");
						}
						// A positive code means lines are listed in "objlist"; each field is read
						// with toString, so every item needs buslinenum, direction, start and end.
						if (code > 0) {
							ArrayList<Map<String, Object>> objlist = (ArrayList<Map<String, Object>>) map
									.get("objlist");
							for (int i = 0; i < objlist.size(); i++) {
								Map<String, Object> obj = objlist.get(i);
								BusLine busline = new BusLine(obj.get(
										"buslinenum").toString(), obj.get(
										"direction").toString(), obj.get(
										"start").toString(), obj.get("end")
										.toString());
								lineList.add(busline);
							}
							
							// Only a non-empty result replaces the list's adapter and click
							// handler; an empty one keeps whatever was shown and toasts msg if
							// present.
							if (lineList.size() > 0) {
								LinearLayout linearlayout = (LinearLayout) findViewById(R.id.linearlayout);
								linearlayout.setVisibility(View.VISIBLE);

								buslineadapter = new BusLineAdapter(mContext);
								myList.setAdapter(buslineadapter);
								myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> arg0,
											android.view.View arg1, int arg2,
											long arg3) {
										Intent intent = new Intent();
										if (lineList != null) {
											// arg2 is the row position, which matches lineList
											// because BusLineAdapter draws rows in list order.
											BusLine m = lineList.get(arg2);
											
											//保存搜索记录
											save(m);
											
											if (null != m.getBuslinenum()) {
												intent.putExtra("buslinenum",
														m.getBuslinenum());
											}
											if (null != m.getDirection()) {
												intent.putExtra("direction",
														m.getDirection());
											}
											//跳到该路详情
											BusLineRequest request = new BusLineRequest();
											// The progress dialog is shown right after the request
											// is sent; linedetailHandler dismisses it when the
											// reply arrives.
											request.lineDetail(
													m.getBuslinenum(),
													m.getDirection(),
													linedetailHandler);
											pd = ProgressDialog
											.show(
													mContext,
													getString(R.string.search_loading),
													getString(R.string.search_loading2));
											pd.setCancelable(true);											
										}
									}
								});
							} else {
								if (!Util.isStringEmpty(message)) {
									Toast mToast = Toast.makeText(mContext, message, Toast.LENGTH_LONG);
									mToast.show();
								}
							}

						} else {
							// A zero or negative code shows msg in a not-found dialog; without msg
							// nothing is shown.
							if (!Util.isStringEmpty(message)) {
								ActivityUtil.showDialog(
										(Activity) mContext, 
										getString(R.string.bus_line_notfound),
										message);
							}
						}
					}
				} catch (Exception e) {
					// Any parse or cast error is printed and swallowed, leaving lineList empty or
					// partly filled.
					e.printStackTrace();
				}
				// Redraws an existing result adapter even after a failed parse.
				if (buslineadapter != null) {
					buslineadapter.notifyDataSetChanged();
				}
				break;
				case 310:// 请求失败
				case 311:
					Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * Clearing the text fires the TextWatcher, which returns the list to the history view.
	 */
	public void searchDelete(View v) {
		EditText editText = (EditText) findViewById(R.id.bus_line_search);
		editText.setText("");
	}

	/**
	 * Takes its row count from his; each getView re-queries the store and reverses the result so
	 * row 0 is the newest entry.
	 */
	public class HisAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public HisAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return his.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.search_list, null);
				holder.search_item = (TextView) convertView
						.findViewById(R.id.search_item);
				holder.btn_del = (ImageView) convertView
						.findViewById(R.id.btn_del);
				holder.btn_del.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			//倒序，最新的搜索记录显示在最前
			his = db.query();
			Collections.reverse(his);
			final String buslinenum = his.get(position).getBuslinenum();
			final String direction = his.get(position).getDirection();
			holder.btn_del.setOnClickListener(new View.OnClickListener() {
				public void onClick(View paramAnonymousView) {
					new AlertDialog.Builder(mContext)
							.setMessage("确定删除" + buslinenum + "吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface paramAnonymousDialogInterface,
												int paramAnonymousInt) {
											// After deleting by number and direction, refresh
											// re-reads history and redraws the list.
											db.delete(buslinenum,direction);
											refresh();
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface paramAnonymousDialogInterface,
												int paramAnonymousInt) {
										}
									}).show();
				}
			});
			holder.search_item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//跳到该路详情
					BusLineRequest request = new BusLineRequest();
					request.lineDetail(
							buslinenum,
							direction,
							linedetailHandler);
					pd = ProgressDialog
					.show(
							mContext,
							getString(R.string.search_loading),
							getString(R.string.search_loading2));
					pd.setCancelable(true);											

				}
			});
			
			// 显示搜索记录
			if (null != his && !his.isEmpty()) {
				if (his.get(position) != null) {
					BusLine busline = his.get(position);
					String stationbNum = String.valueOf(busline.getBuslinenum());
					String stationbStart = String.valueOf(busline.getStationbStart());
					String stationbEnd = String.valueOf(busline.getStationbEnd());
					// Rows read "number路 start->end"; String.valueOf prints a null field as
					// "null".
					holder.search_item.setText(stationbNum + "路 " + stationbStart + "->"+ stationbEnd);
				}
			} else {
				holder.search_item.setText("");
			}
			return convertView;
		}

		private class Holder {
			TextView search_item;
			ImageView btn_del;
		}
	}

	/**
	 * Draws lineList rows in list order with the same row layout as the history, leaving the row's
	 * delete button untouched.
	 */
	public class BusLineAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public BusLineAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return lineList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.search_list, null);
				holder.search_item = (TextView) convertView
						.findViewById(R.id.search_item);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			
			// 显示搜索结果
			if (null != lineList && !lineList.isEmpty()) {
				if (lineList.get(position) != null) {
					BusLine busline = lineList.get(position);
					String stationbNum = String.valueOf(busline.getBuslinenum());
					String stationbStart = String.valueOf(busline.getStationbStart());
					String stationbEnd = String.valueOf(busline.getStationbEnd());
					// Separates start and end with "～" instead of the history rows' "->".
					holder.search_item.setText(stationbNum + "路 " + stationbStart + "～"+ stationbEnd);
				}
			} else {
				holder.search_item.setText("");
			}
			return convertView;
		}

		private class Holder {
			TextView search_item;
		}
	}

	/**
	 * Closes both the base network dialog and pd. Only what 300 with a positive code and an
	 * "objlist" opens LineDetailActivity; any other reply just closes the dialogs.
	 */
	private Handler linedetailHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			if (pd != null) {
				pd.dismiss();
			}
			int action = msg.what;
			Object object = msg.obj;
			switch (action) {
			case 300:
				Map<String, Object> map = ResponsePaseUtil.getInstance()
						.parseResponse((String) object);
				if (null != map && null != map.get("code")) {
					int code = (Integer) map.get("code");
					Intent intent = new Intent();
					if (code > 0) {
						// The list goes into the Intent under "stationList", so it must be
						// Serializable for the cast below.
						stationList = (List<Map<String, Object>>) map
								.get("objlist");
						if (stationList != null) {
							Bundle bundle = new Bundle();
							bundle.putSerializable("stationList",
									(Serializable) stationList);
							intent.putExtras(bundle);
							intent.setClass(BusLineActivity.this,
									LineDetailActivity.class);
							startActivity(intent);
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Replaced by each successful detail reply; only linedetailHandler uses it.
	 */
	private List<Map<String, Object>> stationList = new ArrayList<Map<String, Object>>();
	
	
}
