/*
 * Shows a logged-in member's fuel records in a paged pull-to-refresh list, and lets the member add
 * a record, delete one with a long press, or open a fuel-consumption web page. Each server call
 * goes through MaintainRequest with one of three Handlers: gcHandler for loading, scHandler for
 * saving and dcHandler for deleting. Each handler parses a JSON reply and updates originList, the
 * list behind the adapter. pageIndex is shared by the paging callbacks and gcHandler: it is
 * advanced before a request and stepped back if that page fails. Resuming while logged in,
 * refreshing, or a successful save each reset to page 1 and reload.
 */
package com.norvitia.traffic.activity.maintain;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.MaintainRequest;
import com.norvitia.traffic.util.AESEncryptor;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.xlist.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class OilPriceActivity extends BaseActivity implements XListView.IXListViewListener{
	Context mContext;
	private XListView listview;
	private TextView add_btn;
	private EditText loc_edt,unit_price_edt,cost_edt,km_edt;
	ListAdapter adapter;
	/**
	 * Holds only the page most recently returned by the server; each reply reassigns it rather
	 * than adding to it.
	 */
	private List<Map<String, Object>> objlist = new ArrayList<Map<String,Object>>();
    /**
     * Every loaded page, appended in order; ListAdapter is built on this list, and delete indexes
     * into it.
     */
    private List<Map<String, Object>> originList = new ArrayList<>();
	/**
	 * One-based number of the most recently requested page; gcHandler reads this field, not the
	 * value passed to initData.
	 */
	private int pageIndex = 1;  
	private int pageSize=10;
	/**
	 * Unit price passed in through the intent extra oil_price; on save it is overwritten with the
	 * edit box text.
	 */
	private String oilprice="";
	LoginManager loginManager;
	/**
	 * Raw list position of the row being deleted, kept so dcHandler can remove the same entry; -1
	 * until a long press.
	 */
	int delPosition=-1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.oil_price);
		// A missing extras bundle throws here and is only logged, so oilprice stays empty and the
		// unit price box stays blank.
		try {
			oilprice=this.getIntent().getExtras().getString("oil_price");
		} catch (Exception e) {
			e.printStackTrace();
		}
		initView();
		showTop("油价贴士", "");
		// Created here so that onResume, which runs after onCreate, can check the login state.
		loginManager = new LoginManager(mContext);
	}
	
	@Override 
	protected void onPause() { 
		super.onPause(); 
		StatService.onPause(this);
	} 
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		Intent intent = new Intent();
		// Without a login email the login screen opens instead of loading. Otherwise the list is
		// rebuilt from page 1 on every resume, so returning from the web page or the login screen
		// shows fresh data.
		if (Util.isStringEmpty(loginManager.getLoginEmail())) {
			intent.setClass(mContext, LoginActivity.class);
			startActivity(intent);
			Toast mToast = Toast.makeText(mContext, R.string.needlogin,
					Toast.LENGTH_LONG);
			mToast.show();
		}
		else {
			originList = new ArrayList<>();
			objlist = new ArrayList<Map<String,Object>>();
			pageIndex=1;
			initData(pageIndex, pageSize);
		}		
	}
	
	private void initView(){
		Button btnRight=(Button) findViewById(R.id.btnMap);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("油耗计算");
		btnRight.setOnClickListener(this);
		loc_edt=(EditText) findViewById(R.id.loc_edt);
		// The current address fills the location box with its fixed leading prefix removed; with
		// no address, a default placeholder text is used.
		if (!Util.isStringEmpty(Variable.address)) {
			String s=Variable.address;
			if(s.startsWith("江苏省南京市")){
				s=s.replace("江苏省南京市", "");
			}
			loc_edt.setText(s);
		}
		else {
			loc_edt.setText("加油站");
		}
		unit_price_edt=(EditText) findViewById(R.id.unit_price_edt);
		if(!Util.isStringEmpty(oilprice)){
			unit_price_edt.setText(oilprice);
		}
		cost_edt=(EditText) findViewById(R.id.cost_edt);
		km_edt=(EditText) findViewById(R.id.km_edt);
		add_btn=(TextView) findViewById(R.id.add_btn);
		add_btn.setOnClickListener(this);
		listview=(XListView) findViewById(R.id.listview);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					final int position, long arg3) {
				new AlertDialog.Builder(mContext)
				.setTitle("确认删除此条油价记录？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						MaintainRequest request = new MaintainRequest();
						// The progress dialog is shown only when pdu is null; the request is sent
						// either way.
						if (pdu == null) {
							showNetDialog(R.string.tips_str,R.string.net_work_request_str);
						}
						delPosition=position;
						// The row position minus one is the index into originList: a long press on
						// position 3 deletes the record at index 2, and dcHandler later removes
						// index 2.
						request.deleteOilRecord(originList.get(position-1).get("RECORDID").toString(), dcHandler);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();				
				return true;
			}
		});
	}
	
	/**
	 * Handles the delete reply. On code 1 the entry is removed locally and the adapter is
	 * refreshed without reloading the page; any other code, or a parse exception, leaves the list
	 * unchanged.
	 */
	private Handler dcHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			closeNetDialog();
			Object object = msg.obj;
			switch (what) {
			// For what 300, the message object is a JSON string whose code field decides the
			// outcome.
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper
							.readValue((String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							Toast.makeText(mContext, "删除成功", Toast.LENGTH_LONG).show();
							originList.remove(delPosition-1);
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(mContext,
									 "删除失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// Both 310 and 311 are reported as the same network error.
			case 310:
			case 311:
				Toast.makeText(mContext,  "网络错误", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
	/**
	 * Handles the save reply. On code 1 both lists are replaced and page 1 is reloaded, so the new
	 * record appears through a fresh adapter. The server's msg is read, but the toast shows fixed
	 * text.
	 */
	private Handler scHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int what = msg.what;
			Object object = msg.obj;
			closeNetDialog();
			switch (what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper
							.readValue((String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							Toast.makeText(mContext, "添加成功", Toast.LENGTH_LONG).show();
							originList = new ArrayList<>();
							objlist = new ArrayList<Map<String,Object>>();
							pageIndex=1;
							initData(pageIndex, pageSize);
						} else {
							String s=(String) map.get("msg");
							Toast.makeText(mContext,
									 "添加失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext,  "网络错误", Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};
	
	/**
	 * Shows the progress dialog when pdu is null, then asks for one page of the current member's
	 * records, sending page number and size as strings; the reply arrives in gcHandler.
	 */
	private void initData(int pageIndex,int pageSize){
		MaintainRequest request = new MaintainRequest();
		LoginManager loginManager = new LoginManager(mContext);
		if (pdu==null) {
			showNetDialog(R.string.tips_str,R.string.net_work_request_str);
		}
		request.getOilRecordList(loginManager.getMemberId(),pageIndex+"",pageSize+"", gcHandler);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId()==R.id.add_btn) {
			// Checks run in the order location, cost, mileage, and only the first empty field is
			// reported; unit price is optional.
			if(Util.isStringEmpty(loc_edt.getText().toString().trim())){
				Toast.makeText(mContext, "地点不能为空", Toast.LENGTH_LONG).show();
			}
			else if(Util.isStringEmpty(cost_edt.getText().toString().trim())){
				Toast.makeText(mContext, "费用不能为空", Toast.LENGTH_LONG).show();
			}
			else if(Util.isStringEmpty(km_edt.getText().toString().trim())){
				Toast.makeText(mContext, "公里数不能为空", Toast.LENGTH_LONG).show();
			}
			else{
				MaintainRequest request = new MaintainRequest();
				LoginManager loginManager = new LoginManager(mContext);
				String lat="",lng="";
				// Coordinates are sent only when the location text equals Variable.address
				// exactly; otherwise lat and lng go as empty strings.
				if (loc_edt.getText().toString().trim().equals(Variable.address)) {
					lat=Variable.latitude+"";
					lng=Variable.longitude+"";
				}
				oilprice=unit_price_edt.getText().toString().trim();
				// An empty unit price is sent as 0.
				if(Util.isStringEmpty(oilprice)){
					oilprice="0";
				}
				showNetDialog(R.string.tips_str,R.string.net_work_request_str);
				request.saveOilRecord(loginManager.getMemberId(), cost_edt.getText().toString().trim(),
						loc_edt.getText().toString().trim(), lat, lng, km_edt.getText().toString().trim(), oilprice, scHandler);
			}
		}
		else if (v.getId()==R.id.btnMap) {
			Intent intent = new Intent();
			// The fuel calculator page also requires login; without it the login screen opens
			// instead.
			if (Util.isStringEmpty(loginManager.getLoginEmail())) {
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
				Toast mToast = Toast.makeText(mContext, R.string.needlogin,
						Toast.LENGTH_LONG);
				mToast.show();
			}
			else {
				String username="";
				try {
					
					Bundle b=new Bundle();
					b.putString("title", "油耗计算");
					// The username parameter is the member id, AES-encrypted and hex-encoded, and
					// is left empty when there is no member id; t is the current time in
					// yyyyMMddHHmmss form.
					String time=Util.getDate("yyyyMMddHHmmss");
					if(!Util.isStringEmpty(loginManager.getMemberId())){
						AESEncryptor aes=new AESEncryptor();
						username=AESEncryptor.bytesToHex(aes.encrypt(loginManager.getMemberId()));
					}
					b.putString("url", "http://www.traffic-portal.example/manager/appweb/Home/OilPrice/index.html"+"?username="+username+"&t="+time);
					intent.putExtras(b);
					intent.putExtra("allowShare", false);
					intent.setClass(mContext,
							WebViewActivity.class);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
		}
		
	}
	
	/**
	 * Handles list replies. Page 1 clears originList and installs a new adapter on it; later pages
	 * append and notify the existing adapter. Because onRefresh replaces originList, the old
	 * adapter keeps its old list until this page-1 reply creates the new one.
	 */
	private Handler gcHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			closeNetDialog();
			// Stops both pull indicators whatever the outcome, so a failed load does not leave a
			// spinner running.
			onLoad();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:
				try {
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> map = mapper
							.readValue((String) object, Map.class);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							objlist = (List<Map<String, Object>>) map
									.get("objlist");
							if (pageIndex == 1) {
								originList.clear();
							}
							originList.addAll(objlist);
							if (pageIndex == 1) {
								adapter = new ListAdapter(mContext,
										originList);
								listview.setAdapter(adapter);
							} else {
								adapter.notifyDataSetChanged();
							}
						} else {
							String s=(String) map.get("msg");
							Toast.makeText(mContext,
									 "加载失败，请稍后重试",
									Toast.LENGTH_SHORT).show();
							// A failed page steps pageIndex back so the next pull asks for the
							// same page again: if page 3 fails, pageIndex returns to 2 and
							// onLoadMore requests 3 once more. Page 1 is never decremented.
							if (pageIndex > 1) {
								pageIndex--;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:
			case 311:
				Toast.makeText(mContext,  "网络错误", Toast.LENGTH_SHORT)
						.show();
				if (pageIndex > 1) {
					pageIndex--;
				}
				break;
			}
		}
	};
	
	
	@Override
	public void onLoadMore() {
		// Incremented before the request; gcHandler undoes this if the page fails.
		pageIndex++;
		initData(pageIndex, pageSize);
	}
	
	@Override
	public void onRefresh() {
		// Fresh lists and page 1; the visible rows stay until the page-1 reply swaps in a new
		// adapter.
		objlist = new ArrayList<Map<String,Object>>();
		originList = new ArrayList<>();
		pageIndex=1;
		initData(pageIndex, pageSize);
	}
	
	/**
	 * Ends both the refresh and load-more states and stamps the current local time as the refresh
	 * time.
	 */
	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();			
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  //设置日期格式
		listview.setRefreshTime(df.format(new Date()));
	}
	
	/**
	 * Shows one row per record map from the list it was given. It keeps that list object, so
	 * appending to originList and calling notifyDataSetChanged is enough for later pages.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater myInflater;
		private List<Map<String, Object>> list;

		public ListAdapter(Context context, List<Map<String, Object>> list) {
			myInflater = LayoutInflater.from(context);
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position doubles as the item id.
			return arg0;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// Rows are inflated once and reused; the ViewHolder stored in the tag caches the four
			// text views.
			if (convertView == null) {
				holder = new ViewHolder();				
				convertView = myInflater.inflate(R.layout.oil_price_item, null);
				holder.time_txt = (TextView) convertView.findViewById(R.id.time_txt);
				holder.add_txt = (TextView) convertView.findViewById(R.id.add_txt);
				holder.cost_txt = (TextView) convertView.findViewById(R.id.cost_txt);
				holder.km_txt = (TextView) convertView.findViewById(R.id.km_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The address drops the same fixed prefix as the location box; price and mileage get
			// unit suffixes.
			String s=(String) list.get(position).get("ADDRESSNAME");
			if(s.startsWith("江苏省南京市")){
				s=s.replace("江苏省南京市", "");
			}
			holder.add_txt.setText(s);
			holder.cost_txt.setText((String) list.get(position).get("PRICE")+"元");
			holder.km_txt.setText((String) list.get(position).get("MILEAGE") + "公里");
			// Only the first ten characters of INPUTTIME are shown; for a timestamp in yyyy-MM-dd
			// HH:mm:ss form, that keeps the yyyy-MM-dd date part.
			holder.time_txt.setText(list.get(position).get("INPUTTIME").toString().substring(0,10));
			return convertView;
		}
		
		public class ViewHolder {
			TextView add_txt;
			TextView cost_txt;
			TextView km_txt;
			TextView time_txt;
		}
	}

}
