/*
 * Forwards travel-related queries to the network layer: each method creates a new TravelRequest
 * and passes its arguments and the caller's Handler, so results come back only through that
 * Handler.
 */
package com.norvitia.traffic.logic;

import android.app.Activity;
import android.os.Handler;

import com.norvitia.traffic.service.request.TravelRequest;

import java.util.List;
import java.util.Map;

/**
 * Function: 行程管理
 * 
 */
public class TravelManager
{

	private Activity activity;

	/**
	 * 构造方法
	 * 
	 * @param activity
	 */
	public TravelManager(Activity activity)
	{
		this.activity = activity;
	}

	/**
	 * 时间机器查询
	 */
	public void timeMachineSearch(String key, String date, Handler handler)
	{
		// A new request object per call means no state is shared between calls, and each reply
		// goes to the Handler given with it.
		TravelRequest request = new TravelRequest();
		request.timeMachineSearch(key, date, handler);
	}

	/**
	 * 获取人工审核状态-根据车辆
	 */
	public void getHumanReviewStatusByCar(String iuid, String username, Handler handler)
	{
		TravelRequest request = new TravelRequest();
		request.getHumanReviewStatusByCar(iuid, username, handler);
	}

	/**
	 * 周边路况
	 */
	public void peripheryPathWayRoadInfo(String iuid, String roadType, Handler handler)
	{
		TravelRequest request = new TravelRequest();
		request.peripheryPathWayRoadInfo(iuid, roadType, handler);
	}

	/**
	 * 猜你喜欢
	 */
	public void guessYouLike(String plate, String color, Handler handler)
	{
		TravelRequest request = new TravelRequest();
		request.guessYouLike(plate, color, handler);
	}

	/**
	 * 用户个性化设置接口
	 */
	public void setUserRoadCustomize(List<Map<String, Object>> list, Handler handler)
	{
		TravelRequest request = new TravelRequest();
		// The list is passed through as given, with no checks here.
		request.setUserRoadCustomize(list, handler);
	}

	/**
	 * 更新用户个性化设置
	 */
	public void updateUserRoadCustomize(String iuid, Handler handler)
	{
		TravelRequest request = new TravelRequest();
		request.updateUserRoadCustomize(iuid, handler);
	}

}
