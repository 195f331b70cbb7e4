/*
 * Opens MaintainShopActivity for a tapped row of the nearby repair-shop list. It looks the row up
 * in the list it was given and passes the whole row map as the Serializable extra "data".
 */
package com.norvitia.traffic.activity.near;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 周边维修店列表点击：打开维修店详情 MaintainShopActivity，整行数据放在 "data" 里传过去
 */
public class MaintainOnItemClickListener implements AdapterView.OnItemClickListener {
	private Activity activity;
	/**
	 * Holds the caller's list by reference, so changes the caller makes to that list are seen on
	 * the next click.
	 */
	private List<Map<String, Object>> temListData = new ArrayList<Map<String, Object>>();

	public MaintainOnItemClickListener(Activity act,
			List<Map<String, Object>> temList) {
		this.activity = act;
		this.temListData = temList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 与 VideoOnItemClickListener 一样用 id 作下标（MaintainAdapter 的 id 就是行号），
		// 下拉刷新的头部等不属于数据的行 id 为 -1，不处理
		if (id < 0 || id >= temListData.size()) {
			return;
		}
		// The check above keeps id between 0 and size minus 1, so neither the int cast nor get can
		// go out of range.
		Map<String, Object> map = temListData.get((int) id);

		if (map != null) {
			Intent intent = new Intent(activity, MaintainShopActivity.class);
			Bundle bundle = new Bundle();
			// MaintainShopActivity 从 "data" 取出整行 Map
			bundle.putSerializable("data", (Serializable) map);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}
}
