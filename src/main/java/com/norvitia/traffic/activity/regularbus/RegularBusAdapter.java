/*
 * Binds each favorite-bus map to a recycled row view and wires the row's delete, favorite and edit
 * buttons. The list passed in is kept by reference, so the owning activity can fill it and then
 * call notifyDataSetChanged. The flag string selects which buttons show ("search" or "favorite"),
 * and createUser, compared with each row's CREATEUSERNAME, decides whether edit stays visible.
 * Button actions either go through RegularBusManager with the login email and password from
 * LoginManager, or open LoginActivity or RegularBusEditActivity.
 */
package com.norvitia.traffic.activity.regularbus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.regularbus.RegularBusManager;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * @功能描述 收藏显示数据
 */
public class RegularBusAdapter extends BaseAdapter {

	private String TAG = RegularBusAdapter.class.getSimpleName();
	private LayoutInflater mInflater;
	private String createUser = "";
	private String flag = "";
	/**
	 *  收藏管理
	 */
	private RegularBusManager regularBusManager = null;
	private LoginManager loginManager = null;
	private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	private Context mContext;
	private Activity mActivity;

	public final class ViewHolder {
		public LinearLayout btn_delete;
		public LinearLayout btn_edit;
		public LinearLayout btn_favorite;
		public TextView tv_busname;
		public TextView tv_busnum;
		public TextView tv_count;
		public TextView tv_creater;
		public TextView tv_time;
		public TextView tv_cross;
	}

	public RegularBusAdapter(Context context,  List<Map<String, Object>> list,String createUser,String flag) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// The context must be an Activity: it is cast here and later used to start activities and
		// to finish the search screen.
		mActivity = (Activity) context;
		this.list = list;
		this.createUser = createUser;
		this.flag = flag;
		regularBusManager = new RegularBusManager(mActivity);
		loginManager = new LoginManager(mContext);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so they shift after a row is removed.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// ViewHolder caches the child views on the row's tag so that recycled rows skip the
		// findViewById lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.regularbus_main_item, null);
			holder.btn_delete = (LinearLayout)convertView.findViewById(R.id.ll_btn_delete);
			holder.btn_edit = (LinearLayout)convertView.findViewById(R.id.ll_btn_edit);
			holder.btn_favorite = (LinearLayout)convertView.findViewById(R.id.ll_btn_favorite);
			holder.tv_busname = (TextView) convertView.findViewById(R.id.tv_busname);
			holder.tv_creater = (TextView) convertView.findViewById(R.id.tv_creater);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_busnum = (TextView) convertView.findViewById(R.id.tv_busnum);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_cross = (TextView) convertView.findViewById(R.id.tv_cross);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, Object> map = list.get(position);
		JSONObject locationObject = null;
		// LOCATION holds a JSON string; an empty value or a parse failure leaves locationObject
		// null, which the time and position fields below treat as having no location.
		try {
			if (!Util.isStringEmpty(map.get("LOCATION").toString())) {
				locationObject = new JSONObject(map.get("LOCATION").toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		holder.tv_busname.setText(map.get("NAME").toString());
		holder.tv_busnum.setText(map.get("CARNUM").toString());
		if (!Util.isStringEmpty(map.get("COUNT").toString())) {
			String html = "<html><p>今日帮助 <font color=\"#000000\">"+map.get("COUNT")+"</font> 人</p></html>";
			holder.tv_count.setText(Html.fromHtml(html));
		} else {
			holder.tv_count.setText("");
		}
		if (!Util.isStringEmpty(map.get("CREATEUSER").toString())) {
			String creatuserStr = map.get("CREATEUSER").toString();
			// Names longer than six characters keep their first five plus an ellipsis, e.g. a
			// seven-character "abcdefg" shows as "abcde..."; a six-character name is shown whole.
			if (creatuserStr.length() > 6) {
				creatuserStr = creatuserStr.substring(0, 5)+"...";
			}
			String html = "<html><p><font color=\"#000000\">"+creatuserStr+"</font></p></html>";
			holder.tv_creater.setText(Html.fromHtml(html));
		} else {
			holder.tv_creater.setText("");
		}
		
		if (locationObject != null) {
			try {
				// Characters 8–9 and 10–11 of BEGIN_TIME are joined with a colon, e.g. a value
				// whose positions 8–11 are "0930" shows "09:30通过".
				holder.tv_time.setText(locationObject.getString("BEGIN_TIME").substring(8, 10)+":"+locationObject.getString("BEGIN_TIME").substring(10, 12)
						+"通过");
				if (Util.isStringEmpty(locationObject.getString("DISPLAY_NAME"))) {
					holder.tv_cross.setText("暂无位置信息");
				} else {
					holder.tv_cross.setText(locationObject.getString("DISPLAY_NAME"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			holder.tv_time.setText("");
			holder.tv_cross.setText("暂无位置信息");
		}
		// Buttons are only ever switched to visible here, so buttons not named for the current
		// flag keep whatever visibility the row layout gives them.
		if ("search".equals(flag)) {
			holder.btn_favorite.setVisibility(View.VISIBLE);
			holder.btn_edit.setVisibility(View.VISIBLE);
		} else if ("favorite".equals(flag)) {
			holder.btn_delete.setVisibility(View.VISIBLE);
			holder.btn_edit.setVisibility(View.VISIBLE);
		}
		// This check runs after the flag branch and overrides it for edit: edit shows only on rows
		// whose CREATEUSERNAME equals createUser, and a missing key lands in the catch, leaving
		// the visibility set above.
		try{
			if(map.get("CREATEUSERNAME").toString().equals(createUser)){
				holder.btn_edit.setVisibility(View.VISIBLE);
			} else {
				holder.btn_edit.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The position is stored on the button so that the click handler reads the row index from
		// the view's tag at click time.
		holder.btn_delete.setTag(position);
		holder.btn_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final int position = Integer.parseInt(v.getTag().toString());
				new AlertDialog.Builder(mContext).setTitle("要删除收藏吗？").setMessage(map.get("NAME").toString())
		    	.setPositiveButton("确定", new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {
		    			// The delete request uses the row's FAVORITESID and receives this adapter;
		    			// the row is removed from the shared list right after the call, without
		    			// waiting for the request's result.
		    			regularBusManager.deleteFavorites(map.get("FAVORITESID").toString(), loginManager.getLoginEmail(), loginManager.getloginPWD(), RegularBusAdapter.this);
		    			list.remove(position);
		    		}
		    	}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

		    		@Override
		    		public void onClick(DialogInterface dialog, int which) {

		    		}

		    	}).show();
			}
		});
		holder.btn_favorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no login email the user is sent to LoginActivity with a toast and no
				// favorite is created; otherwise the row's ID is sent with the stored credentials.
				if (Util.isStringEmpty(loginManager.getLoginEmail())) {
					Intent intent = new Intent();
					intent.setClass(mActivity, LoginActivity.class);
					mActivity.startActivity(intent);
                    Toast mToast = Toast.makeText(mActivity, R.string.needLogin_addFavorite,
						Toast.LENGTH_LONG);
	                mToast.show();
				} else {
					regularBusManager.createFavorites(map.get("ID").toString(), loginManager.getLoginEmail(), loginManager.getloginPWD());
				}
			}
		});

		//编辑修改操作
		holder.btn_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(map != null){
					Intent intent = new Intent();
					Bundle bundle =new Bundle();
					// The row map is handed over whole with operation_flag "update", which
					// RegularBusEditActivity uses to prefill its fields and to choose edit instead
					// of add.
					bundle.putSerializable("regularBusMap", (Serializable)map);
					bundle.putString("operation_flag", "update");
					intent.putExtras(bundle);
					intent.setClass(mActivity, RegularBusEditActivity.class);
					intent.putExtra("title", mActivity.getString(R.string.regularbus_edit));
					mActivity.startActivity(intent);
					// When the host is the search screen, matched by simple class name, it is
					// finished so that going back from the editor skips it.
					if (RegularBusSearchActivity.class.getSimpleName().equals(mActivity.getClass().getSimpleName())) {
						mActivity.finish();
					}
				}
			 }
		});
		
		return convertView;
	}

}
