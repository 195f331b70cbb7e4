/*
 * Shows a fixed set of message categories, where each row opens either a native message list or a
 * web page. onCreate fills five placeholder category maps, attaches MessageAdapter and then
 * requests counts. The handler replaces messageList with the server's objlist, sorts it by TYPE
 * and refreshes the adapter. The adapter always reads the messageList field, so swapping the list
 * reference is enough to change the rows. getView calls toString on TITLE, TYPE and URL, so every
 * row map needs those keys.
 */
package com.norvitia.traffic.activity.push;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.MessageRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.ResponsePaseUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageBoxActivity extends BaseActivity {

	private String TAG = MessageBoxActivity.class.getSimpleName();
	Context mContext;
	ListView listView;
	/**
	 * Rows read by the adapter; it starts as the local placeholders and is replaced wholesale on a
	 * successful response.
	 */
	List<Map<String, Object>> messageList = new ArrayList<Map<String, Object>>();
	AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_box);
		mContext = this;
		initView();
		// Fills messageList before the adapter is attached, so the five categories are visible
		// while the request is in flight.
		loadCacheData();
		adapter = new MessageAdapter(mContext);
		listView.setAdapter(adapter);
		initData();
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

	@SuppressWarnings("deprecation")
	private void initView() {
		showTop("消息箱", "");
		listView = (ListView) findViewById(R.id.listView);
	}

	private void loadCacheData() {
		// The three arrays are parallel by index, so titles[i], urls[i] and types[i] form row i;
		// they must stay the same length because the loop is bounded by titles.length. Type "0"
		// has an empty URL because its row opens MessageListActicity instead of a web page.
		String[] titles = new String[] { "个人消息", "优惠", "通知", "卡券", "我的订单"};
		String[] urls = {"", "http://www.portal.example/manager/appweb/Home/Mess/index.html?type=1",
				"http://www.portal.example/manager/appweb/Home/Mess/index.html?type=2",
				"http://www.portal.example/manager/appweb/Home/Mess/index.html?type=3",
				"http://www.portal.example/manager/appweb/Home/Order/index.html?username=" + LoginManager.getEncryptingCodeUserIUID()};
		String[] types = new String[] { "0", "1", "2", "3", "9"};
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < titles.length; i++) {
			// A fresh map per iteration is needed; reusing one map would make every row alias the
			// last category.
			m = new HashMap<String, Object>();
			m.put("COUNT", "0");
			m.put("PIC", "");
			m.put("URL", urls[i]);
			m.put("TYPE", types[i]);
			m.put("TITLE", titles[i]);
			messageList.add(m);
		}
	}

	private void initData() {
		LoginManager loginmanager = new LoginManager(mContext);
		MessageRequest messageRequest=new MessageRequest();
		// The dialog is closed by the handler's first step, whatever message code arrives.
		showNetDialog(R.string.tips_str,R.string.net_work_request_str);
		messageRequest.getPushMessageCount(handler, loginmanager.getMemberId());
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			int what = msg.what;
			final Object object = msg.obj;
			switch (what) {
			case 300:
				 
				// For what 300, msg.obj is the raw response string; a null map or missing code
				// shows a network error and keeps the current rows.
				Map<String, Object> map = ResponsePaseUtil.getInstance()
						.parseResponse((String) object);
				if (map == null || map.get("code") == null) {
					ActivityUtil.showToast(MessageBoxActivity.this,
							R.string.net_error, Toast.LENGTH_SHORT);
					return;
				}
				int code = (Integer) map.get("code");
				if (code == 1) {
					// Replaces the placeholder list; getCount and getView read this field, so
					// notifyDataSetChanged picks up the new rows.
					messageList = (List<Map<String, Object>>) map.get("objlist");
					// TYPE is compared as strings, so order is lexicographic; "0","1","2","3","9"
					// sort as expected, while a type "10" would land between "1" and "2".
					Collections.sort(messageList, new Comparator<Map<String, Object>>() {
					    @Override
					    public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					        String time1 = o1.get("TYPE").toString();
							String time2 = o2.get("TYPE").toString();
					        return time1.compareTo(time2);
					    }
					});
					adapter.notifyDataSetChanged();
				} else {
					ActivityUtil.showToast(MessageBoxActivity.this,
							R.string.net_error, Toast.LENGTH_SHORT);
				}
				break;
			case 310:
			case 311:
				ActivityUtil.showToast(MessageBoxActivity.this, R.string.net_error,
						Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};
 
	public class MessageAdapter extends BaseAdapter {
		private LayoutInflater myInflater;

		public MessageAdapter(Context context) {
			this.myInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return messageList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;

		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views only for new rows; recycled rows reuse the
			// ViewHolder stored in the view's tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = myInflater.inflate(
						R.layout.message_box_item, null);
				holder.my_message_txt = (TextView) convertView.findViewById(R.id.my_message_txt);
				holder.my_message_img = (ImageView) convertView.findViewById(R.id.my_message_img);
				holder.message_box_item = (RelativeLayout) convertView.findViewById(R.id.message_box_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Map<String, Object> m = messageList.get(position);
			holder.my_message_txt.setText(m.get("TITLE").toString());
			
			final String type = m.get("TYPE").toString();
			// A TYPE outside 0, 1, 2, 3 and 9 leaves the recycled image untouched.
			if(type.equals("0")) {
				holder.my_message_img.setImageDrawable(getResources().getDrawable(R.drawable.message_box_message_icon));
			} else if(type.equals("1")) {
				holder.my_message_img.setImageDrawable(getResources().getDrawable(R.drawable.message_box_sale_icon));
			} else if(type.equals("2")) {
				holder.my_message_img.setImageDrawable(getResources().getDrawable(R.drawable.message_box_info_icon));
			} else if(type.equals("3")) {
				holder.my_message_img.setImageDrawable(getResources().getDrawable(R.drawable.message_box_card_icon));
			} else if(type.equals("9")) {
				holder.my_message_img.setImageDrawable(getResources().getDrawable(R.drawable.message_box_order_icon));
			}
			
			// Clears the tag so findViewWithTag cannot match this recycled view against an earlier
			// row's image URL.
			holder.my_message_img.setTag(null);
			// The placeholders store PIC as "", so imgUrl equals SERVER_IMAGE_URL; the callback
			// then writes into a new, detached ImageView and the row keeps its type icon.
			if (m.get("PIC") != null) {
				String imgUrl = Variable.SERVER_IMAGE_URL + m.get("PIC").toString();
				 
				holder.my_message_img.setTag(imgUrl);
				asyncImageLoader.loadDrawable(imgUrl, new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imgUrl) {
						ImageView imageViewByTag = new ImageView(mContext);
						if (!imgUrl.equals(Variable.SERVER_IMAGE_URL)) {
							// The lookup goes through the URL tag because the row may have been
							// recycled or scrolled off by the time loading finishes; a null result
							// skips the update.
							imageViewByTag = (ImageView) listView.findViewWithTag(imgUrl);
						}
						if (imageViewByTag != null && imageDrawable != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
			}
			String Url = m.get("URL").toString();
			// Adds the query parameter with "&" if the URL already has a query, else with "?"; for
			// example "...index.html?type=1" for type 1 becomes "...index.html?type=1&plat=1".
			if (type.equals("9") ) {
				if (Url.contains("?")) {
					Url += "&username=" + LoginManager.getEncryptingCodeUserIUID();
				} else {
					Url += "?username="+ LoginManager.getEncryptingCodeUserIUID();
				}
			} else if (type.equals("1") || type.equals("2") || type.equals("3")) {
				if (Url.contains("?")) {
					Url += "&plat=" + 1;
				} else {
					Url += "?plat=" + 1;
				}
			}
			// Final copy for the click listener, since Url is reassigned above.
			final String tempUrl = Url;
			// The listener is set again on every bind so a recycled row opens its current entry.
			holder.message_box_item.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Type 0 opens the native message list; every other type opens WebViewActivity
					// with the row's title and built URL, with sharing allowed.
					if (type.equals("0")) {
						intent.setClass(mContext, MessageListActicity.class);
						startActivity(intent);
					} else {
						bundle.putString("title", m.get("TITLE").toString());
						bundle.putString("url", tempUrl);
						intent.putExtras(bundle);
						intent.putExtra("allowShare", true);
						intent.setClass(mContext, WebViewActivity.class);
						startActivity(intent);
					}
				}
			});

			return convertView;
		}

		public class ViewHolder {
			public TextView my_message_txt;
			public ImageView my_message_img;
			public RelativeLayout message_box_item;
		}
	}

	 
}
