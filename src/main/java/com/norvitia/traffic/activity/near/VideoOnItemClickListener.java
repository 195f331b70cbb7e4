/*
 * Opens a detail screen for a clicked list row. A TYPE "1" row starts VideoPointViewActivity with
 * a picture URL (the "_ll" variant when off Wi-Fi), speeds, congestion, point number, road
 * statistics and counts. Any other type starts TrafficDetailActivity with the fields its onCreate
 * reads. Extra key names here must match the names the receiving activity looks up.
 */
package com.norvitia.traffic.activity.near;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.norvitia.traffic.activity.video.VideoPointViewActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoOnItemClickListener implements AdapterView.OnItemClickListener {
	private Activity activity;
	/**
	 * This is the caller's list reference, which must stay in the same order as the adapter's list
	 * because rows are looked up by id.
	 */
	private List<Map<String, Object>> temListData = new ArrayList<Map<String, Object>>();

	public VideoOnItemClickListener(Activity act,
			List<Map<String, Object>> temList) {
		this.activity = act;
		this.temListData = temList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// VideoAdapter returns the position as the id, so this indexes the same entry that row was
		// bound from.
		Map<String, Object> map = temListData.get((int) id);

		if (map != null) {
			String textDispalyName = (String) map.get("ROADNAME");
			String textDirection = (String) map.get("DIRECTION");

			String LONGITUDE = (String) map.get("LONGITUDE");
			String LATITUDE = (String) map.get("LATITUDE");

			String type = map.get("TYPE").toString();

			if (type.equals("1")) {
				// 跳转到详情界面
				// 图片
				String imageTemUrl = "";
				// An empty PIC leaves the URL as an empty string. Otherwise "x.jpg" becomes the
				// server prefix plus "x_ll.jpg" off Wi-Fi, or plus "x.jpg" on Wi-Fi. Unlike the
				// adapter, this does not consult the display style.
				if (!Util.isStringEmpty(map.get("PIC").toString())) {
					imageTemUrl = (String) map.get("PIC");
					if (!NetWorkUtil.isWiFiConntected(activity)) {
						imageTemUrl = Variable.SERVER_IMAGE_URL
								+ (imageTemUrl.replace(".jpg", "_ll.jpg"));
					} else {
						imageTemUrl = Variable.SERVER_IMAGE_URL + imageTemUrl;
					}
				}

				final String imgUrlString = imageTemUrl;

				String pointno = (String) map.get("POINTNO");
				String conglevel = (String) map.get("CONGLEVEL");
				// SPEED and INSTANTSPEED fall back to an empty string when absent, so the extras
				// are never null.
				String speedTempString = "";
				if (map.get("SPEED") != null) {
					speedTempString = map.get("SPEED").toString();
				}
				String instantSpeedTemString = "";
				if (map.get("INSTANTSPEED") != null) {
					instantSpeedTemString = map.get("INSTANTSPEED").toString();
				}
				String lastInstantSpeed = map.get("LASTINSTANTSPEED")
						.toString();

				Intent intent = new Intent(activity,
						VideoPointViewActivity.class);
				intent.putExtra("DISPLAY_NAME", textDispalyName);
				intent.putExtra("imageUrl", imgUrlString);
				intent.putExtra("LONGITUDE", LONGITUDE);
				intent.putExtra("LATITUDE", LATITUDE);
				intent.putExtra("DIRECTION", textDirection);
				intent.putExtra("SPEED", speedTempString);
				intent.putExtra("INSTANTSPEED", instantSpeedTemString);
				intent.putExtra("LASTINSTANTSPEED", lastInstantSpeed);
				intent.putExtra("TRAFFIC_TYPE", type);
				intent.putExtra("CONG_LEVEL", conglevel);
				intent.putExtra("POINTNO", pointno);

				// These statistics are passed as stored; a missing key becomes a null extra.
				intent.putExtra("TRAVELSPEED",
						(String) map.get("TRAVELSPEED"));// 路段平均行程车速（km/h）
				intent.putExtra("VEHICLESATURATION",
						(String) map.get("VEHICLESATURATION"));// 路网平均饱和度(%)
				intent.putExtra("LASTTRAVELSPEED",
						(String) map.get("LASTTRAVELSPEED"));// 昨日路段平均行程车速（km/h）
				intent.putExtra("RATEOFVEHGROWTH",
						(String) map.get("RATEOFVEHGROWTH"));// 路网平均车增长率(%）
				intent.putExtra("VEHICLEVOLUME",
						(String) map.get("VEHICLEVOLUME")); // 路网平均车流量(次）
				
				intent.putExtra("visitCount", Util.stringProtect(map.get("visitCount")));
				intent.putExtra("commentCount", Util.stringProtect(map.get("commentCount")));

				activity.startActivity(intent);

			} else {
				// The first six extras use exactly the key names that TrafficDetailActivity's
				// onCreate reads.
				Intent intent = new Intent(activity,
						TrafficDetailActivity.class);
				intent.putExtra("DISPLAY_NAME", textDispalyName);
				intent.putExtra("DIRECTION", textDirection);
				intent.putExtra("LONGITUDE", LONGITUDE);
				intent.putExtra("LATITUDE", LATITUDE);
				intent.putExtra("KEEPDATEDES",
						(String) map.get("KEEPDATEDES"));
				intent.putExtra("CONTENT", (String) map.get("CONTENT"));
				intent.putExtra("visitCount", Util.stringProtect(map.get("visitCount")));
				intent.putExtra("commentCount", Util.stringProtect(map.get("commentCount")));
				activity.startActivity(intent);
			}
		}
	}
}
