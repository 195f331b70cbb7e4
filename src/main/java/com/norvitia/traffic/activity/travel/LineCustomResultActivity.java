/*
 * Fetches road conditions for a member's route between two saved points and shows them as a header
 * with start and end names above a list of road segments and incidents. onCreate builds the views
 * and adapter, then calls TravelManager.peripheryPathWayRoadInfo with the member id, roadType and
 * ppHandler. ppHandler parses the JSON reply, replaces the shared data list and fills the header.
 * ListAdapter reads data on every call and draws each row either as a congestion entry with speed
 * and volume figures or as an event entry with its type and time span. changeLineResult flips
 * roadType between "1" and "2" and repeats the request, which swaps the direction labels in the
 * header.
 */
package com.norvitia.traffic.activity.travel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.TravelManager;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class LineCustomResultActivity extends BaseActivity{
	

	
	private String TAG = LineCustomResultActivity.class.getSimpleName();
	Context mContext;
	// 道路结果
	ListView listView;
	ListAdapter adapter;
	// 提示
	TextView hint;
	TextView home_txt;
	TextView company_txt;
	RelativeLayout result_rl;
	TextView company_value;
	TextView home_value;
	ImageView home_img;
	ImageView company_img;
	
	/**
	 * Set in onCreate and not reset anywhere in this class, so getInstance returns whichever
	 * instance last ran onCreate, or null before any has.
	 */
	private static LineCustomResultActivity sInstance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.line_custom_result_activity);
		mContext = this;
		sInstance = this;
		initView();
		
		adapter = new ListAdapter(mContext);
		listView.setAdapter(adapter);
		
		LoginManager loginManager = new LoginManager(mContext);
		TravelManager tm = new TravelManager(this);
		// The dialog opened here is closed by ppHandler as the first step for every message it
		// receives, whether the request succeeded or failed.
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		// The first load always uses roadType "1", the value the field starts with; only
		// changeLineResult changes it.
		tm.peripheryPathWayRoadInfo(loginManager.getMemberId(), roadType,ppHandler);
		
	}
	
	
	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ListAdapter(mContext);
		listView.setAdapter(adapter);
		listView.bringToFront();
		
		hint = (TextView) findViewById(R.id.hint);
		
		home_txt = (TextView) findViewById(R.id.home_txt);
		company_txt = (TextView) findViewById(R.id.company_txt);
		
		result_rl = (RelativeLayout) findViewById(R.id.result_rl);
		company_value = (TextView) findViewById(R.id.company_value);
		home_value = (TextView) findViewById(R.id.home_value);
		home_img = (ImageView) findViewById(R.id.home_img);
		company_img = (ImageView) findViewById(R.id.company_img);	
		
	}
	
	public static LineCustomResultActivity getInstance() {
		return sInstance;
	}	
	
	/**
	 * Shared by the adapter and both handlers: the adapter reads it on every call, and the
	 * handlers replace the whole reference instead of editing it, so the list starts empty and
	 * shows no rows until a reply arrives.
	 */
	List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	private String roadType = "1";
	
	
	public class ListAdapter extends BaseAdapter {

		// 显示风格不同，指图模式和列表模式
		public static final int PIC_MODE = 0;
		public static final int LIST_MODE = 1;

		/**
		 * Chosen once in the constructor, so a change to the flowMode preference only takes effect
		 * when a new adapter is built.
		 */
		private int mDisplayStyle = PIC_MODE;
		private LayoutInflater myInflater;
		private AsyncImageLoader asyncImageLoader;

		public ListAdapter(Context context) {
			myInflater = LayoutInflater.from(context);
			asyncImageLoader = new AsyncImageLoader();

			// A stored value of 1 selects LIST_MODE; any other value, including the default 0 when
			// nothing is stored, selects PIC_MODE.
			int flowMode = SharePreferencesSettings.getIntValue(context,
					"flowMode", 0);
			if (flowMode == 1) {
				mDisplayStyle = LIST_MODE;
			} else {
				mDisplayStyle = PIC_MODE;
			}
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// 返回true代表item可以被选择
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			ViewHolder holder;
			// Rows are recycled: a new view is inflated and its children looked up only once, then
			// the holder kept in the tag is reused, which is why every branch below must set each
			// field and visibility again.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = myInflater.inflate(R.layout.line_custom_item,null);
				holder.POINT_PIC = (ImageView) convertView.findViewById(R.id.POINT_PIC);
				holder.cong_level = (TextView) convertView.findViewById(R.id.txt_conglevel);
				holder.add_value = (TextView) convertView.findViewById(R.id.add_value);
				holder.yes_speed_value = (TextView) convertView.findViewById(R.id.yes_speed_value);
				holder.baohedu_value = (TextView) convertView.findViewById(R.id.baohedu_value);
				holder.speed_value = (TextView) convertView.findViewById(R.id.speed_value);
				holder.vehicle_value = (TextView) convertView.findViewById(R.id.vehicle_value);
				holder.grow_value = (TextView) convertView.findViewById(R.id.grow_value);
				
				holder.yes_speed_txt = (TextView) convertView.findViewById(R.id.yes_speed_txt);
				holder.baohedu_txt = (TextView) convertView.findViewById(R.id.baohedu_txt);
				holder.vehicle_txt = (TextView) convertView.findViewById(R.id.vehicle_txt);
				holder.grow_txt = (TextView) convertView.findViewById(R.id.grow_txt);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, Object> map = data.get(position);
			// TYPE is read with toString, so a numeric value from the JSON works as well as a
			// string; CONGLEVEL is cast and must be a string or null.
			final String type = map.get("TYPE").toString();
			final String conglevel = (String) map.get("CONGLEVEL");

			// The badge shows "A" as congested in red, "B" as slow in orange and "C" as clear in
			// green; any other value or a missing level hides it, so a recycled row never keeps an
			// old badge.
			if (conglevel != null && conglevel.equals("A")) {
				holder.cong_level.setVisibility(View.VISIBLE);
				holder.cong_level.setText("拥 堵");
				holder.cong_level.setBackgroundColor(Color.parseColor("#ff3c0e"));
			}else if (conglevel != null && conglevel.equals("B")) {
				holder.cong_level.setVisibility(View.VISIBLE);
				holder.cong_level.setText("缓 行");
				holder.cong_level.setBackgroundColor(Color.parseColor("#fe870f"));
			}else if (conglevel != null && conglevel.equals("C")) {
				holder.cong_level.setVisibility(View.VISIBLE);
				holder.cong_level.setText("畅 通");
				holder.cong_level.setBackgroundColor(Color.parseColor("#43bb38"));
			}else{
				holder.cong_level.setVisibility(View.GONE);
			}

			if (map.get("PIC") != null) {
				String imageTemUrl = (String) map.get("PIC");
				if (!NetWorkUtil.isWiFiConntected(mContext)) { // 非WiFi
					imageTemUrl = Variable.SERVER_IMAGE_URL
							+ imageTemUrl.replace(".jpg", "_ll.jpg"); // 下载小图模式
					Log.e("imageTemUrl", "---imageTemUrl is=" + imageTemUrl);
				}
			}

			// Cleared first so that a recycled row showing a default icon can no longer be matched
			// by an image callback still pending for its previous URL.
			holder.POINT_PIC.setTag(null);
			// With only two styles this is true just for LIST_MODE without WiFi: flowMode 1 on
			// mobile data shows a default icon, flowMode 1 on WiFi falls through to the download
			// branch, and PIC_MODE downloads whenever PIC is present.
			if (mDisplayStyle != PIC_MODE
					&& (mDisplayStyle != LIST_MODE || !NetWorkUtil
							.isWiFiConntected(mContext))) { // 列表模式且非WiFi时只显示默认图标，防止下载图片
				if (type != null && type.equals("2")) {// 事故("2", "事故"),
					holder.POINT_PIC.setImageResource(R.drawable.accident_small);
				} else if (type != null && type.equals("3")) {// 施工("3", "施工"), 
					holder.POINT_PIC.setImageResource(R.drawable.construct_small);
				} else if (type != null && (type.equals("4") || type.equals("5") || type.equals("6"))) {// 灾害("4", "灾害"),("5", "突发事件"),("6", "其他")
					holder.POINT_PIC.setImageResource(R.drawable.tip_small);
				} else if (conglevel != null && conglevel.equals("A")) {
					holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
				} else if (conglevel != null && conglevel.equals("B")) {
					holder.POINT_PIC.setImageResource(R.drawable.amble_small);
				}else
					holder.POINT_PIC.setImageResource(R.drawable.unimped_small);				
			}else if (map.get("PIC") != null) {
				String imageUrl = (String)map.get("PIC");
				// 非WiFi情况下访问小图片
				if(!NetWorkUtil.isWiFiConntected(mContext)){
					imageUrl=imageUrl.replace(".jpg", "_ll.jpg");
				}				
				// For example a PIC of "x/y.jpg" off WiFi becomes the server prefix plus
				// "x/y_ll.jpg"; on WiFi it stays "x/y.jpg". The full URL is stored as the view's
				// tag so the callback can find this row later.
				String imgUrlTemString = Variable.SERVER_IMAGE_URL + imageUrl;
				holder.POINT_PIC.setTag(imgUrlTemString);
				
				// 异步加载图片，先载入缓存，然后进行处理
				Drawable cachedImage = asyncImageLoader.loadDrawable(imgUrlTemString,
						new AsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Drawable imageDrawable,String imgUrlTemString) {
								Log.d("------------url------------",imgUrlTemString);
								
								
								if(listView!=null){
									
									// When the URL is only the server prefix, the result goes to
									// this new ImageView, which is not in the list, so no visible
									// row changes.
									ImageView imageViewByTag = new ImageView(mContext);
									if(!imgUrlTemString.equals(Variable.SERVER_IMAGE_URL)){
										imageViewByTag = (ImageView) listView.findViewWithTag(imgUrlTemString);
									}
									
									// findViewWithTag returns null once the row has been scrolled
									// away and given another URL, so a late image never lands in
									// the wrong row.
									if(imageViewByTag != null){
										if (imageDrawable != null) {// 已下载完成，将内存中加载好的图片进行转化
											imageViewByTag.setImageDrawable(imageDrawable);
										} else{// 下载失败，使用默认图标
											if (type != null&& type.equals("2")) {// 事故("2", "事故"),
												imageViewByTag.setImageResource(R.drawable.accident_small);
											} else if (type != null&& type.equals("3")) {// 施工("3", "施工"),
												imageViewByTag.setImageResource(R.drawable.construct_small);
											} else if (type != null&& (type.equals("4") || type.equals("5") || type.equals("6"))) {// 灾害("4", "灾害"),("5", "突发事件"),("6", "其他")
												imageViewByTag
														.setImageResource(R.drawable.tip_small);
											} else if (conglevel != null && conglevel.equals("A")) {
												imageViewByTag.setImageResource(R.drawable.congestion_small);
											} else if (conglevel != null && conglevel.equals("B")) {
												imageViewByTag.setImageResource(R.drawable.amble_small);
											}else
												imageViewByTag.setImageResource(R.drawable.unimped_small);

										}
									}																	
								}
								
							}
						});
				// The default icon stays in place until the callback replaces it; it uses the same
				// order as every other branch: incident type first, then congestion level, then
				// the clear icon.
				if (cachedImage == null) {// 无图片放入默认图
					if (type != null && type.equals("2")) {// 事故("2", "事故"),
						holder.POINT_PIC
								.setImageResource(R.drawable.accident_small);
					} else if (type != null && type.equals("3")) {// 施工("3", "施工"),
						holder.POINT_PIC
								.setImageResource(R.drawable.construct_small);
					} else if (type != null
							&& (type.equals("4") || type.equals("5") || type
									.equals("6"))) {// 灾害("4", "灾害"),("5", "突发事件"),("6", "其他")
						holder.POINT_PIC.setImageResource(R.drawable.tip_small);
					} else if (conglevel != null && conglevel.equals("A")) {
						holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
					} else if (conglevel != null && conglevel.equals("B")) {
						holder.POINT_PIC.setImageResource(R.drawable.amble_small);
					}else
						holder.POINT_PIC.setImageResource(R.drawable.unimped_small);

				}else{
					holder.POINT_PIC.setImageDrawable(cachedImage);
				}
				

			} else {
				// Rows without a PIC value always get a default icon, whatever the display style.
				if (type != null && type.equals("2")) {// 事故("2", "事故"),
					holder.POINT_PIC.setImageResource(R.drawable.accident_small);
				} else if (type != null && type.equals("3")) {// 施工("3", "施工"),
					holder.POINT_PIC.setImageResource(R.drawable.construct_small);
				} else if (type != null && (type.equals("4") || type.equals("5") || type.equals("6"))) {// 灾害("4", "灾害"),("5", "突发事件"),("6", "其他")
					holder.POINT_PIC.setImageResource(R.drawable.tip_small);
				} else if (conglevel != null && conglevel.equals("A")) {
					holder.POINT_PIC.setImageResource(R.drawable.congestion_small);
				} else if (conglevel != null && conglevel.equals("B")) {
					holder.POINT_PIC.setImageResource(R.drawable.amble_small);
				}else
					holder.POINT_PIC.setImageResource(R.drawable.unimped_small);

			}
			
			holder.add_value.setText((String)map.get("ROADNAME"));
			
			// Type "1" rows show traffic figures. A ratio is turned into a percentage with one
			// decimal, rounded half up: a VEHICLESATURATION of "0.8567" gives 85.67, then "85.7%".
			if (type.equals("1")) { // 拥堵
				holder.baohedu_value.setText(BigDecimal.valueOf(Double.parseDouble(data.get(position).get("VEHICLESATURATION").toString().trim())).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
				holder.grow_value.setText(BigDecimal.valueOf(Double.parseDouble(data.get(position).get("RATEOFVEHGROWTH").toString().trim())).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
				holder.speed_value.setText(data.get(position).get("INSTANTSPEED")+"km/h");
				holder.vehicle_value.setText(data.get(position).get("VEHICLEVOLUME")+"");
				holder.yes_speed_value.setText(data.get(position).get("LASTINSTANTSPEED")+"km/h");
				
				// These views are hidden by the event branch, so a recycled row needs them shown
				// again here.
				holder.baohedu_value.setVisibility(View.VISIBLE);
				holder.grow_value.setVisibility(View.VISIBLE);
				holder.vehicle_value.setVisibility(View.VISIBLE);
				holder.yes_speed_value.setVisibility(View.VISIBLE);
				
				holder.yes_speed_txt.setText("昨日车速");
				holder.baohedu_txt.setVisibility(View.VISIBLE);
				holder.vehicle_txt.setText("十分钟车流量");
				holder.grow_txt.setText("比昨日增长率");
				
			} else {// 事件
				
				// Every other type is an event: the label views are reused to show its type name
				// and the STARTDATE to ENDDATE span, and the number views are hidden.
				holder.speed_value.setText("");
				holder.yes_speed_txt.setText((String)map.get("TYPEZW"));
				holder.baohedu_txt.setVisibility(View.GONE);
				holder.vehicle_txt.setText("持续时间：");
				holder.grow_txt.setText((String)map.get("STARTDATE")+"至"+(String)map.get("ENDDATE"));
				
				holder.baohedu_value.setVisibility(View.GONE);
				holder.grow_value.setVisibility(View.GONE);
				holder.vehicle_value.setVisibility(View.GONE);
				holder.yes_speed_value.setVisibility(View.GONE);
				
			}
			
			return convertView;
		}

		public class ViewHolder {
			
			ImageView POINT_PIC;
			TextView cong_level;
			TextView add_value;
			TextView yes_speed_value;
			TextView baohedu_value;
			TextView speed_value;
			TextView vehicle_value;
			TextView grow_value;
			
			TextView yes_speed_txt;
			TextView baohedu_txt;
			TextView vehicle_txt;
			TextView grow_txt;
		}
	}
	
	/**
	 * Each call reverses the route direction ("1" becomes "2" and anything else becomes "1") and
	 * requests the data again; the header labels follow roadType when the reply is handled.
	 */
	public void changeLineResult(){
		TravelManager tm = new TravelManager(this);
		LoginManager loginManager = new LoginManager(mContext);
		if (roadType.equals("1")) {
			roadType = "2";
		}else{
			roadType = "1";
		}
		showNetDialog(R.string.tips_str, R.string.net_work_request_str);
		tm.peripheryPathWayRoadInfo(loginManager.getMemberId(), roadType,ppHandler);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//百度统计移动应用接口
		StatService.onResume(this);	
	}

	@Override
	protected void onPause() {
		super.onPause();
		//百度统计移动应用接口
		StatService.onPause(this);	
	}
	
	/**
	 * Receives the reply to peripheryPathWayRoadInfo. 300 carries the response text in obj, 310
	 * and 311 mean the server could not be reached, and any other code only closes the dialog.
	 */
	private Handler ppHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LineCustomResultActivity.this
					.closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:// 数据成功
				try {
					// The reply is parsed with Jackson into a plain map: "code" holds the status,
					// "obj" the start and end point names, and "objlist" one map per row.
					ObjectMapper mapper = new ObjectMapper();
					Map<String, Object> m = mapper.readValue((String) object, Map.class);

		    	    if (m != null) {
						String code = m.get("code").toString();
						// Only code "1" changes the screen; any other code leaves the previous
						// list and header as they are.
						if ("1".equals(code)) {
							Map<String,Object> obj = (Map<String, Object>) m.get("obj");
							// The adapter reads this field on every call, so swapping the list
							// reference is enough; notifyDataSetChanged makes the ListView query
							// it again, also when the new list is empty.
							data = (List<Map<String,Object>>) m.get("objlist");
							if (data == null) {
								data = new ArrayList<Map<String,Object>>();
							}
							adapter.notifyDataSetChanged();
							
							// A non-empty result hides the hint and shows the header; an empty one
							// does the reverse, so the hint stands in for the list.
							if (data.size() > 0) {
								hint.setVisibility(View.GONE);
								result_rl.setVisibility(View.VISIBLE);
								
								// roadType "1" labels the start as home and the end as company;
								// "2" swaps the labels and icons, while the start and end names
								// still come from STARTPOINTNAME and ENDPOINTNAME.
								if (roadType.equals("1")) {
									home_img.setImageDrawable(getResources().getDrawable(R.drawable.home_up_result_icon));
									home_txt.setText("家");
									company_img.setImageDrawable(getResources().getDrawable(R.drawable.company_down_result_icon));
									company_txt.setText("公司");
								}else{									
									home_img.setImageDrawable(getResources().getDrawable(R.drawable.company_up_result_icon));
									home_txt.setText("公司");
									company_img.setImageDrawable(getResources().getDrawable(R.drawable.home_down_result_icon));
									company_txt.setText("家");
								}
								home_value.setText(""+obj.get("STARTPOINTNAME").toString());
								company_value.setText(""+obj.get("ENDPOINTNAME").toString());
								
							}else{
								hint.setVisibility(View.VISIBLE);
								result_rl.setVisibility(View.GONE);
							}
							
							}
					
					}
				} catch (Exception e) {
					// Any parse, cast or missing-key error ends up here. If it happens before the
					// list is replaced, the previous rows stay on screen; the dialog was already
					// closed above.
					e.printStackTrace();
				}
				break;
			case 310:// 连接服务器失败
			case 311:
				// Both connection failure codes show the same short toast and leave the current
				// data unchanged.
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	/**
	 * Same flow as ppHandler, but it parses through ResponsePaseUtil, checks that "code" exists
	 * before reading it, and only replaces the list, without touching the hint or header.
	 */
	private Handler searchHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LineCustomResultActivity.this.closeNetDialog();
			int what = msg.what;
			Object object = msg.obj;
			switch (what) {
			case 300:// 数据成功
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance()
							.parseResponse((String) object);
					if (map != null && map.get("code") != null) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
							
							data = (List<Map<String, Object>>) map.get("objlist");
							if (data == null) {
								data = new ArrayList<Map<String, Object>>();
							}
							adapter.notifyDataSetChanged();
							
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 310:// 连接服务器失败
			case 311:
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

}
