/*
 * Shows traffic rows for one road on one day and lets the user step that day back or forward by a
 * year or a day, then re-query. onCreate takes the rows, road key and yyyyMMdd date from the
 * extras sent by TimeMachineActivity, and shows the date in date_txt. The data field is shared
 * state: ListAdapter reads it on every call, so searchHandler swaps in a new list and calls
 * notifyDataSetChanged instead of changing the adapter. onClick works out the new date from
 * date_txt, writes it back and calls search. The reply to search comes back on searchHandler.
 */
package com.norvitia.traffic.activity.travel;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.TravelManager;
import com.norvitia.traffic.util.ResponsePaseUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TimeMachineResultActivity extends BaseActivity {
	
	private String TAG = TimeMachineResultActivity.class.getSimpleName();
	
	/**
	 * Starts as an empty list so the adapter bound in initView reports zero rows until onCreate
	 * assigns the passed list. Later it is replaced as a whole, not edited in place.
	 */
	List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();
	
	Context mContext;
	String key;
	
	TextView last_year_btn;
	TextView yes_btn;
	TextView tom_btn;
	TextView next_year_btn;
	TextView date_txt;
	Date date = new Date();
	
	ListView listView;
	ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_machine_result);
		mContext = this;
		
		initView();
		
		Bundle bundle = getIntent().getExtras();
		// Unchecked cast; it relies on the sender storing a List<Map<String, Object>> under
		// "data".
		data = (List<Map<String, Object>>) bundle.getSerializable("data");
		key = bundle.getString("key");
		showTop(key,"");
		// The adapter was bound while data was still empty, so it must be told that the field now
		// points at the passed rows.
		adapter.notifyDataSetChanged();
		
		String dateStr = bundle.getString("date");
		
		// start from the 1st so changing year and month cannot roll the day over
		date.setDate(1);
		// The date string is yyyyMMdd: characters 0 to 3 are the year, 4 to 5 the month and 6 to 7
		// the day, so an 8-digit string is needed.
		date.setYear(Integer.parseInt(dateStr.substring(0, 4)) - 1900);
		// Date months are 0-based, so "05" becomes 4.
		date.setMonth(Integer.parseInt(dateStr.substring(4, 6)) - 1);
		date.setDate(Integer.parseInt(dateStr.substring(6, 8)));
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		date_txt.setText(formatter.format(date));
	}

	private void initView(){
		
		listView = (ListView) findViewById(R.id.listview);
		adapter = new ListAdapter(mContext);
		listView.setAdapter(adapter);
		
		date_txt = (TextView) findViewById(R.id.date_txt);
		
		last_year_btn = (TextView) findViewById(R.id.last_year_btn);
		last_year_btn.setOnClickListener(this);
		
		yes_btn = (TextView) findViewById(R.id.yes_btn);
		yes_btn.setOnClickListener(this);
		
		tom_btn = (TextView) findViewById(R.id.tom_btn);
		tom_btn.setOnClickListener(this);
		
		next_year_btn = (TextView) findViewById(R.id.next_year_btn);
		next_year_btn.setOnClickListener(this);
	}
	
	/**
	 * Inner class, so it reads the activity's current data field and its getResources on each call
	 * rather than holding its own list.
	 */
	public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater myInflater;
		  
		public ListAdapter(Context context) {
		   myInflater = LayoutInflater.from(context);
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
			return true;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	        // Views are inflated and looked up only for new rows; recycled rows get their holder
	        // back from the tag.
	        if (convertView == null) {
	        	holder = new ViewHolder();
	        	
	        	convertView = myInflater.inflate(
        					R.layout.time_machine_item, null);
	            
	        	holder.left_img = (ImageView) convertView.findViewById(R.id.left_img);
	        	holder.right_ll = (LinearLayout) convertView.findViewById(R.id.right_ll);
	        	holder.baohedu_txt = (TextView) convertView.findViewById(R.id.baohedu_txt);
	        	holder.grow_txt = (TextView) convertView.findViewById(R.id.grow_txt);
	        	holder.speed_value = (TextView) convertView.findViewById(R.id.speed_value);
	        	holder.time_value = (TextView) convertView.findViewById(R.id.time_value);
	        	holder.vehicle_txt = (TextView) convertView.findViewById(R.id.vehicle_txt);
	        	holder.yes_speed_txt = (TextView) convertView.findViewById(R.id.yes_speed_txt);
	        	
	            convertView.setTag(holder);
	        } else {
	        	holder = (ViewHolder) convertView.getTag();
	        }
	        // Position 0 is tested first, so a one-row list gets the first-row backgrounds; with
	        // two rows, one gets the first style and the other the last.
	        if(position == 0){
	        	holder.left_img.setBackgroundDrawable(getResources().getDrawable(R.drawable.left1));
	        	holder.right_ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.right1));
	        }else if(position == data.size() -1){
	        	holder.left_img.setBackgroundDrawable(getResources().getDrawable(R.drawable.left3));
	        	holder.right_ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.right3));
	        }else{
	        	holder.left_img.setBackgroundDrawable(getResources().getDrawable(R.drawable.left2));
	        	holder.right_ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.right2));
	        }
	        
	        // The saturation is a fraction scaled to a percent and rounded to one decimal, half
	        // up. For example, "0.8765" becomes 87.65 and shows as 87.7%. A missing key or
	        // non-numeric text throws here.
	        holder.baohedu_txt.setText("道路饱和度 " + BigDecimal.valueOf(Double.parseDouble(data.get(position).get("VEHICLESATURATION").toString().trim())).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP) + "%");
	        // Same scaling for growth; HALF_UP rounds ties away from zero, so "-0.0125" becomes
	        // -1.25 and shows as -1.3%.
	        holder.grow_txt.setText("比昨日增长率 " + BigDecimal.valueOf(Double.parseDouble(data.get(position).get("RATEOFVEHGROWTH").toString().trim())).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP) + "%");
	        // Plain string concatenation, so a missing value shows as "null" instead of throwing.
	        holder.speed_value.setText(data.get(position).get("INSTANTSPEED") + "km/h");
	        // Takes characters 11 to 15, which are HH:mm when the stamp is laid out as yyyy-MM-dd
	        // HH:mm:ss; a shorter stamp throws.
	        holder.time_value.setText(data.get(position).get("TSTAMP").toString().trim().substring(11, 16));
	        holder.vehicle_txt.setText("十分钟车流量 " + data.get(position).get("VEHICLEVOLUME"));
	        holder.yes_speed_txt.setText("昨日车速 " + data.get(position).get("LASTINSTANTSPEED") + "km/h");
	        
	        return convertView;
		}
		
		public class ViewHolder {
			TextView yes_speed_txt;
			TextView vehicle_txt;
			TextView time_value;
			TextView speed_value;
			TextView grow_txt;
			TextView baohedu_txt;
			ImageView left_img;
			LinearLayout right_ll;
		}
	}

	@Override
	public void onClick(View v) {
		// The current day is rebuilt from the displayed text, not from the date field, so the text
		// is the source of truth.
		String[] dateS = date_txt.getText().toString().split("-");
		
		Calendar calendar = Calendar.getInstance();
		date = new Date(Integer.parseInt(dateS[0]) - 1900,Integer.parseInt(dateS[1]) - 1,Integer.parseInt(dateS[2]));
		
		calendar.setTime(date);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		
		if(v.getId() == R.id.last_year_btn){
			// Calendar.add handles rollover. One year back from February 29 gives February 28, and
			// one day forward from the last day of a month gives the 1st of the next month.
			calendar.add(Calendar.YEAR, -1);
			date = calendar.getTime();
			date_txt.setText(formatter.format(date));
			
			// The displayed text is updated before the request, so the new date shows even if the
			// search later fails.
			search(key,date_txt.getText().toString().replace("-", ""));
		}else if(v.getId() == R.id.yes_btn){
			calendar.add(Calendar.DATE, -1);
			date = calendar.getTime();
			date_txt.setText(formatter.format(date));
			
			search(key,date_txt.getText().toString().replace("-", ""));
		}else if(v.getId() == R.id.tom_btn){
			calendar.add(Calendar.DATE, 1);
			date = calendar.getTime();
			date_txt.setText(formatter.format(date));
			
			search(key,date_txt.getText().toString().replace("-", ""));
		}else if(v.getId() == R.id.next_year_btn){
			calendar.add(Calendar.YEAR, 1);
			date = calendar.getTime();
			date_txt.setText(formatter.format(date));
			
			search(key,date_txt.getText().toString().replace("-", ""));
		}
		
	}

	private void search(String key,String t) {
		TravelManager travelManager = new TravelManager(this);
		showNetDialog(R.string.tips_str,
				R.string.net_work_request_str);
		travelManager.timeMachineSearch(key,t, searchHandler);
	}
	
	/**
	 * Bound to the main thread's looper like the first screen's handler, so the list and toasts
	 * can be updated here.
	 */
	private Handler searchHandler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			closeNetDialog();
			final int RESULT_CASE = 300;
			final int RESULT_ERROR = 310;
			final int NETWORK_ERROR = 311;
			int msgCode = msg.what;
			Object msgObject = msg.obj;
			switch (msgCode) {
			case RESULT_CASE:
				try {
					Map<String, Object> map = ResponsePaseUtil.getInstance()
							.parseResponse((String) msgObject);
					if (null != map && null != map.get("code")) {
						String code = map.get("code").toString();
						if ("1".equals(code)) {
			
							// Rows are replaced only on code "1". Otherwise the list is emptied
							// so no other day's rows show under the new date.
							data = (List<Map<String, Object>>) map.get("objlist");
					
							adapter.notifyDataSetChanged();
							// Leaves the switch, so the clearing below runs only when code "1" was
							// not reached.
							break;
						}
					}
				} catch (Exception e) {
					// A parse or cast failure also falls through to the clearing below.
					e.printStackTrace();
				}
				data = new ArrayList<Map<String, Object>>();
				adapter.notifyDataSetChanged();
				break;
			case RESULT_ERROR:
			case NETWORK_ERROR:
				// On network errors the rows and date text are left as they are.
				Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// Baidu StatService page tracking, paired with the onPause call below.
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	
}
