/*
 * Opens the detail screen for a tapped row. The row's map comes from the list handed to the
 * constructor, its picture path becomes a full image URL whose form depends on Wi-Fi, and its
 * fields are copied as extras into an Intent for VideoPointViewActivity. The list is kept by
 * reference, so position must match the adapter's row order at tap time.
 */
package com.norvitia.traffic.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 点击listview item时间监听
 */
public class ListViewOnItemClickListener  implements
		AdapterView.OnItemClickListener {
	private List<Map<String, Object>> temListData = new ArrayList<Map<String, Object>>();

	private Activity activity;

	public ListViewOnItemClickListener(Activity activity,
			List<Map<String, Object>> temList) {
		this.activity = activity;
		temListData = temList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		// get throws if position is past the end of the list; a null row makes the tap do nothing.
		Map<String, Object> map = temListData.get(position);
		
		if (map != null)
		{
			String textDispalyName =  (String) map.get("DISPLAY_NAME");
			String imageTemUrl ="";
			// With no PIC value imageUrl stays empty. Off Wi-Fi every ".jpg" in the path becomes
			// "_ll.jpg" before the server prefix is added, e.g. "cam/12.jpg" gives
			// SERVER_IMAGE_URL + "cam/12_ll.jpg"; on Wi-Fi the path is used as is.
			if(!Util.isStringEmpty(Util.stringProtect(map.get("PIC"))))
			{
				imageTemUrl = (String)map.get("PIC");
				if(!NetWorkUtil.isWiFiConntected(activity))
				{
					imageTemUrl = (Variable.SERVER_IMAGE_URL+imageTemUrl.replace(".jpg", "_ll.jpg"));
					Log.e("listViewOnItemClickListener", "---imageTemUrl is="+imageTemUrl);
				}else{
					imageTemUrl = (Variable.SERVER_IMAGE_URL+imageTemUrl);
				}
			}
			final String imgUrlString = imageTemUrl;
			final String LONGITUDE = (String) map.get("LONGITUDE");
			final String LATITUDE = (String) map.get("LATITUDE");
			final String textDirection = (String) map.get("DIRECTION");
			final String pointno = (String) map.get("POINT_NO");
			final String conglevel = (String) map.get("CONG_LEVEL");
			final String type = (String) map.get("TYPE");
			String textSpeed="";
			// These values may not be strings, so toString is used, and a missing value becomes an
			// empty string.
			if (map.get("SPEED")!=null) {
				textSpeed=map.get("SPEED").toString();
			}
			final String speedTempString = textSpeed;

			String textInstantSpeed="";
			if (map.get("INSTANT_SPEED")!=null) {
				textInstantSpeed=map.get("INSTANT_SPEED").toString();
			}
			final String instantSpeedTemString = textInstantSpeed;

			Intent intent = new Intent(activity, VideoPointViewActivity.class);
			intent.putExtra("DISPLAY_NAME", textDispalyName);
			intent.putExtra("imageUrl", imgUrlString);
			intent.putExtra("LONGITUDE",LONGITUDE);
			intent.putExtra("LATITUDE", LATITUDE);
			intent.putExtra("DIRECTION", textDirection);
			intent.putExtra("SPEED", speedTempString);
			// Some extra keys differ from the map keys (INSTANT_SPEED to INSTANTSPEED, TYPE to
			// TRAFFIC_TYPE, POINT_NO to POINTNO), and the receiver must read these names.
			intent.putExtra("INSTANTSPEED", instantSpeedTemString);
			intent.putExtra("TRAFFIC_TYPE", type);
			intent.putExtra("CONG_LEVEL", conglevel);
			intent.putExtra("POINTNO", pointno);
			intent.putExtra("visitCount", Util.stringProtect(map.get("visitCount")));
			intent.putExtra("commentCount", Util.stringProtect(map.get("commentCount")));
			activity.startActivity(intent);
		}
	}
}
