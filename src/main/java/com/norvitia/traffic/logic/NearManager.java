/*
 * Fetches nearby items in four categories (video points, gas stations, repair shops and parking
 * lots), either by coordinates or by the shared search key, and shows them in one ListView with a
 * hint text for empty or failed lookups. Each request method stores the passed views in fields,
 * binds a new adapter over that category's list and sends a NearInfoRequest with the category's
 * Handler. The handler closes the network dialog, refills the same list in place and notifies the
 * adapter. Static per-category flags decide whether a request method fetches at all, and each
 * handler clears its flag. Video results are also turned into text for voice playback, which
 * startVoicePlay can replay.
 */
package com.norvitia.traffic.logic;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.near.MaintainAdapter;
import com.norvitia.traffic.activity.near.MaintainOnItemClickListener;
import com.norvitia.traffic.activity.near.NearActivity;
import com.norvitia.traffic.activity.near.ParkAdapter;
import com.norvitia.traffic.activity.near.StationAdapter;
import com.norvitia.traffic.activity.near.VideoAdapter;
import com.norvitia.traffic.activity.near.VideoOnItemClickListener;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.NearInfoRequest;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.TrafficInfoUtil;
import com.norvitia.traffic.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Function: 周边功能业务处理
 * 
 */
public class NearManager
{
	private String TAG = NearManager.class.getSimpleName();
	/**
	 * Must be a BaseActivity: every handler and request method casts it to call showNetDialog or
	 * closeNetDialog, so any other Activity throws ClassCastException there.
	 */
	private Activity activity;

	/**
	 * listView, tv_hint and pullToRefreshListView are overwritten by whichever request method last
	 * passed its flag check, and every handler uses these latest values, so a handler must not run
	 * before one such call has stored them.
	 */
	private ListView listView;// ListView
	private TextView tv_hint;
	private VideoAdapter videoAdapter;
	private StationAdapter stationAdapter;
	private MaintainAdapter maintainAdapter;
	private ParkAdapter parkAdapter;
	private PullToRefreshListView pullToRefreshListView;
	private VoiceService voiceInstance;// 声音播放
	/**
	 * The four list objects are never replaced, because adapters and click listeners keep the
	 * reference; handlers clear and addAll in place so those holders see the new rows.
	 */
	private List<Map<String, Object>> nearData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> stationData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> maintainData = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> parkData = new ArrayList<Map<String, Object>>();
	/**
	 * Static, so shared by every NearManager instance; true lets the next request method for that
	 * category fetch, and its handler sets it false on any message, so later calls skip fetching
	 * until the flag is set back to true.
	 */
	public static Boolean videoFreshFlag = true;
	public static Boolean maintainFreshFlag = true;
	public static Boolean stationFreshFlag = true;
	public static Boolean parkFreshFlag = true;

	/**
	 * Last spoken text built from a non-empty video response; stays empty until one arrives.
	 */
	String trafficInfo = "";

	/**
	 * 构造方法
	 * 
	 * @param activity
	 */
	public NearManager(Activity activity)
	{
		this.activity = activity;
		// Any playback still running is stopped as soon as a manager is created.
		voiceInstance = VoiceService.getInstance();
		if (voiceInstance != null)
		{
			voiceInstance.stopPlayBack();
			Log.d(TAG, "voiceInstance.stopPlayBack");
		}
	}

	/**
	 * 处理服务器返回信息-附近摄像头
	 */
	private Handler getNearHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			((BaseActivity) activity).closeNetDialog();
			// Cleared before checking the result, so a network error also blocks refetching.
			videoFreshFlag = false;
			// 300 is the only case that reads data; 310 and 311 raise the network toast; any other
			// value just closes the dialog and completes the refresh.
			if (msg.what == 300)
			{
				try
				{
					String vStr = (String) msg.obj;
					Map<String, Object> resMap = ResponsePaseUtil.getInstance().parseResponse(vStr);
					// Without a parseable response or a "code" entry, the refresh is completed
					// here and the method returns before the error check.
					if (resMap == null || resMap.get("code") == null)
					{
						pullToRefreshListView.onRefreshComplete();
						return;
					}
					String code = resMap.get("code").toString();
					// Any code other than "1" leaves the list and hint untouched, so the previous
					// rows stay on screen.
					if ("1".equals(code))
					{
						// JSON解析
						ObjectMapper mapper = new ObjectMapper();
						// The body is parsed a second time with Jackson to reach "objlist"; a
						// parse failure or cast error is caught below and only printed.
						Map<String, Object> m = mapper.readValue(vStr, Map.class);
						if (nearData != null && !nearData.isEmpty())
						{
							nearData.clear();
						}
						nearData.addAll((List<Map<String, Object>>) m.get("objlist"));

						// An empty result shows the hint, notifies the adapter so old rows vanish,
						// and returns early, skipping voice playback.
						if (nearData.isEmpty())
						{
							tv_hint.setText("路况良好");
							tv_hint.setVisibility(View.VISIBLE);
							videoAdapter.notifyDataSetChanged();
							pullToRefreshListView.onRefreshComplete();
							return;
						}
						else
						{
							tv_hint.setVisibility(View.GONE);
							videoAdapter.notifyDataSetChanged();
							// 语音播报路况信息
							trafficInfo = TrafficInfoUtil.parseNearText(activity, nearData, "周边路况良好");
							if (voiceInstance != null && NearActivity.isVoicePlay)
							{
								voiceInstance.startBackgroudPlayBack(activity, trafficInfo);
							}
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// Checked separately from 300; both branches end at the shared refresh completion
			// below.
			if (msg.what == 310 || msg.what == 311)
			{
				Log.e(TAG, "-- NETWORK_ERROR --");
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);
			}
			// Reached by every path that did not return early, so the pull-to-refresh spinner
			// stops.
			pullToRefreshListView.onRefreshComplete();
		}
	};
	/**
	 * 处理服务器返回信息-附近加油站
	 */
	private Handler getStationHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			((BaseActivity) activity).closeNetDialog();
			// Same flow as the video handler, using the station list and adapter, with no voice
			// output.
			stationFreshFlag = false;
			if (msg.what == 300)
			{
				try
				{
					String vStr = (String) msg.obj;
					Map<String, Object> resMap = ResponsePaseUtil.getInstance().parseResponse(vStr);
					if (resMap == null || resMap.get("code") == null)
					{
						pullToRefreshListView.onRefreshComplete();
						return;
					}
					String code = resMap.get("code").toString();
					if ("1".equals(code))
					{
						// JSON解析
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> m = mapper.readValue(vStr, Map.class);
						if (stationData != null && !stationData.isEmpty())
						{
							stationData.clear();
						}
						stationData.addAll((List<Map<String, Object>>) m.get("objlist"));
						if (stationData.isEmpty())
						{
							tv_hint.setText("周边无加油站");
							tv_hint.setVisibility(View.VISIBLE);
							stationAdapter.notifyDataSetChanged();
							pullToRefreshListView.onRefreshComplete();
							return;
						}
						else
						{
							tv_hint.setVisibility(View.GONE);
							stationAdapter.notifyDataSetChanged();
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (msg.what == 310 || msg.what == 311)
			{
				Log.e(TAG, "-- NETWORK_ERROR --");
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);
			}
			pullToRefreshListView.onRefreshComplete();
		}
	};
	/**
	 * 处理服务器返回信息-附近维修店
	 */
	private Handler getMaintainHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			((BaseActivity) activity).closeNetDialog();
			// Same flow as the video handler for repair shops, with no voice output.
			maintainFreshFlag = false;
			if (msg.what == 300)
			{
				try
				{
					String vStr = (String) msg.obj;
					Map<String, Object> resMap = ResponsePaseUtil.getInstance().parseResponse(vStr);
					if (resMap == null || resMap.get("code") == null)
					{
						pullToRefreshListView.onRefreshComplete();
						return;
					}
					String code = resMap.get("code").toString();
					if ("1".equals(code))
					{
						// JSON解析
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> m = mapper.readValue(vStr, Map.class);
						if (maintainData != null && !maintainData.isEmpty())
						{
							maintainData.clear();
						}
						maintainData.addAll((List<Map<String, Object>>) m.get("objlist"));
						if (maintainData.isEmpty())
						{
							tv_hint.setText("周边无维修店");
							tv_hint.setVisibility(View.VISIBLE);
							maintainAdapter.notifyDataSetChanged();
							pullToRefreshListView.onRefreshComplete();
							return;
						}
						else
						{
							tv_hint.setVisibility(View.GONE);
							maintainAdapter.notifyDataSetChanged();
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (msg.what == 310 || msg.what == 311)
			{
				Log.e(TAG, "-- NETWORK_ERROR --");
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);
			}
			pullToRefreshListView.onRefreshComplete();
		}
	};
	/**
	 * 处理服务器返回信息--附近停车场
	 */
	private Handler getParkHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			((BaseActivity) activity).closeNetDialog();
			// Same flow as the video handler for parking lots, with no voice output.
			parkFreshFlag = false;
			if (msg.what == 300)
			{
				try
				{
					String vStr = (String) msg.obj;
					Map<String, Object> resMap = ResponsePaseUtil.getInstance().parseResponse(vStr);
					if (resMap == null || resMap.get("code") == null)
					{
						pullToRefreshListView.onRefreshComplete();
						return;
					}
					String code = resMap.get("code").toString();
					if ("1".equals(code))
					{
						// JSON解析
						ObjectMapper mapper = new ObjectMapper();
						Map<String, Object> m = mapper.readValue(vStr, Map.class);
						if (parkData != null && !parkData.isEmpty())
						{
							parkData.clear();
						}
						parkData.addAll((List<Map<String, Object>>) m.get("objlist"));
						if (parkData.isEmpty())
						{
							tv_hint.setText("周边无停车场");
							tv_hint.setVisibility(View.VISIBLE);
							parkAdapter.notifyDataSetChanged();
							pullToRefreshListView.onRefreshComplete();
							return;
						}
						else
						{
							tv_hint.setVisibility(View.GONE);
							parkAdapter.notifyDataSetChanged();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			if (msg.what == 310 || msg.what == 311)
			{
				Log.e(TAG, "-- NETWORK_ERROR --");
				ActivityUtil.showToast(activity, R.string.net_error, Toast.LENGTH_SHORT);
			}
			pullToRefreshListView.onRefreshComplete();
		}
	};

	/**
	 * 附近的点
	 * 
	 * @param listView
	 * @param refreshListView
	 * @param tv_hint
	 * @param latitude
	 *            纬度
	 * @param longitude
	 *            经度
	 */
	public void getNearPoints(ListView listView, PullToRefreshListView refreshListView, TextView tv_hint,
			double latitude, double longitude)
	{

		// When the flag is false no fetch happens, but the click listener at the end is still
		// attached to the passed list view.
		if (videoFreshFlag)
		{
			if (voiceInstance != null)
			{
				voiceInstance.stopPlayBack();
			}
			this.listView = listView;
			this.tv_hint = tv_hint;
			pullToRefreshListView = refreshListView;
			videoAdapter = new VideoAdapter(activity, nearData, this.listView);
			this.listView.setAdapter(videoAdapter);
			// (0, 0) is treated as no location and replaced by the globally stored position; for
			// example, stored values 31.2 and 121.4 are sent as the strings "31.2" and "121.4".
			if (latitude == 0 && longitude == 0)
			{
				latitude = Variable.latitude;
				longitude = Variable.longitude;
			}

			// Still (0, 0): the hint is shown and no request is sent, so the flag stays true and
			// the next call retries; the new empty adapter is already installed.
			if (latitude == 0 && longitude == 0)
			{
				this.tv_hint.setText("无法获取当前位置");
				this.tv_hint.setVisibility(View.VISIBLE);
				return;
			}
			else
			{
				NearInfoRequest request = new NearInfoRequest();
				// The dialog is shown after the request is started; the handler closes it when a
				// message arrives.
				request.getNearInfo(latitude + "", longitude + "", getNearHandler);
				((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);

			}

		}
		// Attached on every call, wrapping the same nearData list the handler refills.
		listView.setOnItemClickListener(new VideoOnItemClickListener(activity, nearData));

	}

	/**
	 * 获取附近加油站、停车场或维修店信息
	 */
	public void getStoreInfo(ListView listView, PullToRefreshListView refreshListView, TextView tv_hint, String type,
			double latitude, double longitude)
	{
		// Type "3" goes to stations, "2" to parking and "1" to repair shops; any other value does
		// nothing, and a null type throws NullPointerException.
		if (type.equals("3"))
		{
			if (stationFreshFlag)
			{
				this.listView = listView;
				this.tv_hint = tv_hint;
				pullToRefreshListView = refreshListView;
				stationAdapter = new StationAdapter(activity, stationData, this.listView);
				this.listView.setAdapter(stationAdapter);
				if (latitude == 0 && longitude == 0)
				{
					latitude = Variable.latitude;
					longitude = Variable.longitude;
				}
				// Unlike the repair-shop branch, there is no return here, but nothing else follows
				// in this branch.
				if (latitude == 0 && longitude == 0)
				{
					this.tv_hint.setText("无法获取当前位置");
					this.tv_hint.setVisibility(View.VISIBLE);
				}
				else
				{
					NearInfoRequest request = new NearInfoRequest();
					request.getStoreInfo(latitude + "", longitude + "", type, getStationHandler);
					((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
				}
			}

		}
		else if (type.equals("2"))
		{
			// Same steps as the station branch, using the parking list, adapter and handler.
			if (parkFreshFlag)
			{
				this.listView = listView;
				this.tv_hint = tv_hint;
				pullToRefreshListView = refreshListView;
				parkAdapter = new ParkAdapter(activity, parkData, this.listView);
				this.listView.setAdapter(parkAdapter);
				if (latitude == 0 && longitude == 0)
				{
					latitude = Variable.latitude;
					longitude = Variable.longitude;
				}
				if (latitude == 0 && longitude == 0)
				{
					this.tv_hint.setText("无法获取当前位置");
					this.tv_hint.setVisibility(View.VISIBLE);
				}
				else
				{
					NearInfoRequest request = new NearInfoRequest();
					request.getStoreInfo(latitude + "", longitude + "", type, getParkHandler);
					((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
				}

			}
		}
		else if (type.equals("1"))
		{

			if (maintainFreshFlag)
			{
				this.listView = listView;
				this.tv_hint = tv_hint;
				pullToRefreshListView = refreshListView;
				maintainAdapter = new MaintainAdapter(activity, maintainData, this.listView);
				this.listView.setAdapter(maintainAdapter);
				if (latitude == 0 && longitude == 0)
				{
					latitude = Variable.latitude;
					longitude = Variable.longitude;
				}
				if (latitude == 0 && longitude == 0)
				{
					this.tv_hint.setText("无法获取当前位置");
					this.tv_hint.setVisibility(View.VISIBLE);
					// This return also skips attaching the repair-shop click listener below.
					return;
				}
				else
				{
					NearInfoRequest request = new NearInfoRequest();
					request.getStoreInfo(latitude + "", longitude + "", type, getMaintainHandler);
					((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
				}
			}
			// Only the repair-shop branch attaches an item listener; station and parking views
			// keep whatever listener the ListView already had.
			listView.setOnItemClickListener(new MaintainOnItemClickListener(activity, maintainData));
		}

	}

	/**
	 * 关键字附近的点
	 * 
	 * @param listView
	 * @param refreshListView
	 * @param tv_hint
	 */
	public void getNearPointsByKey(ListView listView, PullToRefreshListView refreshListView, TextView tv_hint)
	{
		// Same flow as getNearPoints, but it searches by Variable.searchKey and does no location
		// check, so it always sends a request when the flag is true.
		if (videoFreshFlag)
		{
			if (voiceInstance != null)
			{
				voiceInstance.stopPlayBack();
			}
			this.listView = listView;
			this.tv_hint = tv_hint;
			pullToRefreshListView = refreshListView;
			videoAdapter = new VideoAdapter(activity, nearData, this.listView);
			this.listView.setAdapter(videoAdapter);

			NearInfoRequest request = new NearInfoRequest();
			request.getNearInfoByKey(Variable.searchKey, getNearHandler);
			((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);

		}
		listView.setOnItemClickListener(new VideoOnItemClickListener(activity, nearData));

	}

	/**
	 * 关键字获取附近加油站、停车场或维修店信息
	 */
	public void getStoreInfoByKey(ListView listView, PullToRefreshListView refreshListView, TextView tv_hint, String type)
	{
		// Same type mapping as getStoreInfo, with the search key instead of coordinates.
		if (type.equals("3"))
		{
			if (stationFreshFlag)
			{
				this.listView = listView;
				this.tv_hint = tv_hint;
				pullToRefreshListView = refreshListView;
				stationAdapter = new StationAdapter(activity, stationData, this.listView);
				this.listView.setAdapter(stationAdapter);

				NearInfoRequest request = new NearInfoRequest();
				request.getStoreInfoByKey(Variable.searchKey, type, getStationHandler);
				((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			}

		}
		else if (type.equals("2"))
		{
			if (parkFreshFlag)
			{
				this.listView = listView;
				this.tv_hint = tv_hint;
				pullToRefreshListView = refreshListView;
				parkAdapter = new ParkAdapter(activity, parkData, this.listView);
				this.listView.setAdapter(parkAdapter);

				NearInfoRequest request = new NearInfoRequest();
				request.getStoreInfoByKey(Variable.searchKey, type, getParkHandler);
				((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			}
		}
		else if (type.equals("1"))
		{
			if (maintainFreshFlag)
			{
				this.listView = listView;
				this.tv_hint = tv_hint;
				pullToRefreshListView = refreshListView;
				maintainAdapter = new MaintainAdapter(activity, maintainData, this.listView);
				this.listView.setAdapter(maintainAdapter);

				NearInfoRequest request = new NearInfoRequest();
				request.getStoreInfoByKey(Variable.searchKey, type, getMaintainHandler);
				((BaseActivity) activity).showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			}
			// As in getStoreInfo, only repair shops get an item listener, and it is attached even
			// when the fetch is skipped.
			listView.setOnItemClickListener(new MaintainOnItemClickListener(activity, maintainData));
		}

	}

	// 开启周边语音播报
	public void startVoicePlay()
	{
		// Replays the last built text, which is empty if no video result has been loaded yet.
		if (voiceInstance != null)
		{
			voiceInstance.startBackgroudPlayBack(activity, trafficInfo);
		}
	}

}
