/*
 * Shows buses passed in through the launching Intent, in one of three modes picked by the
 * "actionType" extra. For "waitBus", the list is sorted by ascending "waitTime" and at most five
 * entries go to a BusWaitListAdapter. For "noBus", only a fixed title and a no-bus message are
 * shown. Any other value keeps the entries whose "sort" minus one equals the "lineID" extra and
 * binds a BusListAdapter.
 */
package com.norvitia.traffic.activity.bus;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.util.ActivityUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 功能说明:公交车看板
 *
 */
public class BusActivity extends BaseActivity {
	
	
	private String TAG = BusActivity.class.getSimpleName();
	
	private TextView tv_title;
	
	private ListView listView;
	
	private TextView txt_nobus;
	
	private Button btnSure = null;// 确定按钮
	private Button btnCancle;// 取消按钮
	
	/**
	 * Starts empty; the "waitBus" branch with fewer than five entries and the default branch
	 * replace it with the passed list itself.
	 */
	private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	
	private BusListAdapter busListAdapter = null;
	private BusWaitListAdapter busWaitListAdapter=null;
	
	private int lineID;
	
	private String actionType="";
	private String stationName="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_activity);
		initView();
		setListener();
		
		Serializable list = getIntent().getSerializableExtra("busLineList");
		// Defaults to 0 when the extra is absent, so the default branch then keeps the entries
		// whose "sort" is 1.
		lineID=getIntent().getIntExtra("lineID", 0);
		actionType=getIntent().getStringExtra("actionType");
		stationName=getIntent().getStringExtra("stationName");
		
		tv_title.setText(stationName);

		// 候车：按等待时间排序，最多显示前5条
		if("waitBus".equals(actionType)){
			
			if (list != null) {
				List<Map<String, Object>> tempList=(List<Map<String, Object>>)list;
				
				//循环排序
				int i;
				int j;
				// Bubble sort: each pass swaps out-of-order neighbours, so after pass i the i+1
				// largest waits sit at the end. Every entry must hold an Integer under "waitTime".
				// Example: 7, 3, 5 becomes 3, 5, 7 within the first pass.
				for (i = 0; i < tempList.size(); i++) {
					for (j = 0; j < tempList.size() - i - 1; j++) {
						Map<String, Object> m = tempList.get(j);
						Map<String, Object> m1 = tempList.get(j + 1);
						int time1 =(Integer) m.get("waitTime");
						int time2 = (Integer) m1.get("waitTime");
						if (time1 > time2) {
							Map<String, Object> temMap = tempList.get(j);
							tempList.set(j, tempList.get(j + 1));
							tempList.set(j + 1, temMap);
						}
					}
				}
				
				// Seven sorted entries give five rows. Three entries give all three rows, and
				// listData is then the sorted list itself.
				if(tempList.size()>=5){
					for(i=0;i<5;i++){
						listData.add(tempList.get(i));
					}
				}else{
					listData =tempList;
				}
				
				busWaitListAdapter=new BusWaitListAdapter(this, listData );
				listView.setAdapter(busWaitListAdapter);
			}
		}else if("noBus".equals(actionType)){
			tv_title.setText("公交信息");
			txt_nobus.setVisibility(View.VISIBLE);
		} else {
			// 只保留当前线路的公交
			if (list != null) {
				listData = (List<Map<String, Object>>) list;
				int count = listData.size();
				int j = 0;
				// The loop runs the original count times, while j moves only past kept entries
				// because remove(j) shifts the rest left. Example with lineID 2 and sorts 3, 1, 3:
				// the first entry is kept, the second is removed, and the last then sits at j and
				// is kept.
				for (int i = 0; i < count; i++) {
					int sort = (Integer) listData.get(j).get("sort");
					sort = sort - 1;
					if (sort != lineID){
						//如果不是当前线路，将其从集合中删除
						listData.remove(j);
					}else{
						j++;
					}
				}
			}
			// Runs even when no list was passed, binding an adapter over the empty listData.
			busListAdapter = new BusListAdapter(BusActivity.this, listData);
			listView.setAdapter(busListAdapter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//统计
		StatService.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//统计
		StatService.onPause(this);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		tv_title = (TextView) findViewById(R.id.title);
		listView=(ListView) findViewById(R.id.lv_bus);
		txt_nobus=(TextView) findViewById(R.id.txt_nobus);

		btnCancle = (Button) findViewById(R.id.btn_left);
		btnSure = (Button) findViewById(R.id.btn_right);

	}
	
	/**
	 * 监听事件
	 */
	private void setListener() {
		// 取消
		btnCancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});		
		// 确定
		btnSure.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * Closes the network dialog for every message; only what values 310 and 311 add a short
	 * network-error toast.
	 */
	private Handler bindHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			closeNetDialog();

			int action = msg.what;
			Object obj = msg.obj;

			switch (action) {
				
				case 310:// 请求失败
				case 311:
					ActivityUtil.showToast(BusActivity.this,
							R.string.net_error_short, Toast.LENGTH_SHORT);
					break;
			}
		}
	};
	
}
