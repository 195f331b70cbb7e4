package com.norvitia.traffic.util;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * 百度地图计算辅助类
 */
public class BaiduMapUtil
{
	/**
	 * 功能描述：计算两点位置的实际距离
	 * @param geoPoint1 地图点
	 * @param geoPoint2 地图点
	 * @return 距离（米），任一点为空时返回-1
	 */
	public static double getDistance(LatLng geoPoint1, LatLng geoPoint2)
	{
		double distance = -1.0;

		// -1 marks a missing point. It also stays -1 if DistanceUtil throws.
		if (geoPoint1 == null || geoPoint2 == null)
		{
			return distance;
		}

		try
		{
			distance = DistanceUtil.getDistance(geoPoint1, geoPoint2);

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return distance;
	}

	//  扩展接口 —— 获取两点坐标的距离描述
	
	/**
	 * 功能描述：把两点位置的实际距离转换成公里
	 * @param data 距离（米）
	 * @return 公里
	 */
	public static String getDistanceFormat(Double data)
	{
		String distanceFormat = "";

		try
		{

			// Example: 12345 m gives 12.345, rounded to 12.3, so "12.3公里". A null data throws on
			// unboxing and yields "".
			double distance = roundDouble(data / 1000, 1);

			distanceFormat = String.valueOf(distance) + "公里";
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return distanceFormat;
	}
	
	/**
	 * 功能描述： 四舍五入,保留小数点
	 * @param data1 浮点型数
	 * @param data2 位数
	 * @return Double类型数字
	 */
	public static Double roundDouble(double data1, int data2)
	{
		Double result = null;

		try
		{
			double value = Math.pow(10, data2);
			// Rounds half up toward positive: 1.25 with 1 digit gives floor(12.5 + 0.5) / 10 =
			// 1.3, while -1.25 gives -1.2.
			result = Math.floor((data1) * value + 0.5) / value;

		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}  
}
