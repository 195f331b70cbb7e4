/*
 * Turns traffic rows, each a map from column name to value, into search results and spoken text.
 * The location search asks CacheOpt for rows inside a widening latitude/longitude box. The parse
 * methods sort row lists by TYPE and CONG_LEVEL, then join road names and directions into comma-
 * or newline-separated strings with fixed Chinese phrases, falling back to a caller's default.
 * Every method is static, and the only field is the log tag.
 */
package com.norvitia.traffic.util;

import android.content.Context;
import android.util.Log;

import com.norvitia.traffic.logic.CacheOpt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrafficInfoUtil {

	private static String TAG = TrafficInfoUtil.class.getSimpleName();
	
	public static List<Map<String, Object>> searchTrafficInfoByLocation(Context context,Double latitude,Double longitude){
		return TrafficInfoUtil.searchTrafficInfoByLocation(context, latitude, longitude, 0.01);
	}
	
	/**
	 * Tries eight boxes centred on the point, widening the half-width by 0.005 each time: from
	 * basekey 0.01 it runs 0.01, 0.015, up to about 0.045. It returns once a box yields at least
	 * eight rows with a non-empty picture. Each smaller batch is cleared, so if no box succeeds
	 * the result is empty.
	 */
	public static List<Map<String, Object>> searchTrafficInfoByLocation(Context context,Double latitude,Double longitude,Double basekey){
		List<Map<String, Object>> allList = new ArrayList<Map<String, Object>>();
		Double key = basekey;
		Double step = 0.005;
		CacheOpt db = new CacheOpt();
		for (int i = 1; i <=8; i++) {
			 Double latitude1 = latitude-key;
			 Double latitude2 = latitude+key;
			 Double longitude2 = longitude+key;
			 Double longitude3 = longitude-key;
			 // Bounds go into the SQL text as decimal numbers; latitude 30.0 with key 0.01 gives
			 // roughly (29.99<=LATITUDE and LATITUDE<=30.01).
			 String wheresql = "("+latitude1+"<=LATITUDE"+" and "+"LATITUDE<="+latitude2+")"+" and "+
					          "("+longitude3+"<=LONGITUDE" +" and "+"LONGITUDE <="+longitude2+")";
			List<Map<String, Object>> trafficList = db.getMonitorAll(wheresql,context);
			 if(trafficList != null && !trafficList.isEmpty())
			 {
				 for(int j =0;j<trafficList.size();j++)
				 {
					 Map<String, Object> m = trafficList.get(j);
					 // Copies PIC onto the row itself under the key pic, so returned maps carry
					 // both keys.
					 m.put("pic",(String)m.get("PIC"));
					 if(m.get("pic") != null&&!"".equals(m.get("pic")))
					 {
						 allList.add(m);
					 }
				 }
			     Log.d(TAG, "allList size = " + allList.size());
				 // A box with fewer matches is discarded whole, so the next, wider box starts from
				 // an empty list.
				 if(allList.size()>=8)
				 {
					 return allList;
				 }
				 allList.clear();
			 }
			 key = key + step;
		}
		return allList;
	}
	
	//根据道路名称解析播报字符串
    public static String parseRoadName(Context context,List<Map<String,Object>> list) {
        // Appends DISPLAY_NAME, then DIRECTION, then a comma for each row, keeping the trailing
        // comma; rows (Ring Road, East) and (Main St, North) give "Ring RoadEast,Main StNorth,". A
        // null context or a null or empty list gives an empty string.
        String responseStr = "";
        if(context == null) {               
            return responseStr;
        }
        if (list == null || list.isEmpty())
        {
            Log.i(TAG, "字符串 = " + responseStr);
            return responseStr;
        }
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> m = list.get(i);
                String roadNmae = (String) m.get("DISPLAY_NAME");
                String DIRECTION = (String) m.get("DIRECTION");
                responseStr += roadNmae+DIRECTION+",";
            }
        }
        
        Log.i(TAG, "字符串 = " + responseStr);
        return responseStr;
    }
	
	//根据实时交通情况解析播报字符串
    public static String parseRoadNameByTraffic(Context context,List<Map<String,Object>> list) {
        // Keeps a row's DISPLAY_NAME when CONG_LEVEL is present and either TYPE is "0" at level
        // "A" or TYPE is anything but "0", missing included; a TYPE "0" row at level "B" is left
        // out.
        String responseStr = "";
        if(context == null) {               
            return responseStr;
        }
        if (list == null || list.isEmpty())
        {
            return responseStr;
        }
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                Map<String, Object> m = list.get(i);
                if (m.get("CONG_LEVEL") != null ) {
                    String cong_level = m.get("CONG_LEVEL").toString();
                    String type = (String)m.get("TYPE");
                    if ("A".equals(cong_level) && "0".equals(type)) {
                        responseStr += (String) m.get("DISPLAY_NAME")+",";
                    } else if (!"0".equals(type)) {
                        responseStr += (String) m.get("DISPLAY_NAME")+",";
                    }
                }
            }
        }
        return responseStr;
    }
    	
    /**
     * Splits rows into jam, accident and construction groups. Jam names pass through
     * parseRoadNameByTraffic and get a slow-traffic suffix. The other two groups go through
     * parseRoadName after fixed headings that each start with a line break, so the text begins
     * with one when there is no jam text. A null context, an empty list or an empty result returns
     * defaultString.
     */
    public static String parseVoiceText(Context context,List<Map<String,Object>> trafficInfoList,String defaultString)
    {
        String trafficInfo = "";
        if (context == null) 
        {
            trafficInfo = defaultString;
            Log.i(TAG, "播报字符串 = " + trafficInfo);
            return trafficInfo;
        }
        if(trafficInfoList == null || trafficInfoList.isEmpty())
        {
        	trafficInfo = defaultString;
        	Log.i(TAG, "播报字符串 = " + trafficInfo);
            return trafficInfo;
        }
        
        List<Map<String,Object>> peripheryJamList = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> peripheryaccidentList = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> peripheryconList = new ArrayList<Map<String,Object>>();
        String tmpstr = "";   
        // Rows without CONG_LEVEL are skipped. A TYPE "0" row at level "A" is a jam only with a
        // POINT_NO; without one it still takes this branch and is dropped. TYPE "1" is a jam, "2"
        // an accident, "3" construction.
        for (int k = 0; k < trafficInfoList.size(); k++) {
            Map<String, Object> m = trafficInfoList.get(k);
            if (m.get("CONG_LEVEL") != null) {
                String cong_level = m.get("CONG_LEVEL").toString();
                String type = (String)m.get("TYPE");
                if ("A".equals(cong_level) && "0".equals(type)) {
                    if(m.get("POINT_NO") != null)
                    {
                        peripheryJamList.add(m);
                    }
                } else if("1".equals(type)){
                    peripheryJamList.add(m);
                }
                else if("2".equals(type)){
                    peripheryaccidentList.add(m);
                }
                else if("3".equals(type)){
                    peripheryconList.add(m);
                }
            }
        }
        if(!peripheryJamList.isEmpty())
        {          
            trafficInfo = parseRoadNameByTraffic(context,peripheryJamList);
            // The suffix is added only if the filter kept at least one name.
            if(!Util.isStringEmpty(trafficInfo)){
            	trafficInfo += "行车缓慢建议绕行";
            }
        }
        
        if(!peripheryaccidentList.isEmpty())
        {           
            tmpstr = parseRoadName(context,peripheryaccidentList);
            trafficInfo +=  "\n"+"以下路段发生事故建议绕行:"+tmpstr;
        }
        
        if(!peripheryconList.isEmpty())
        {           
            tmpstr = parseRoadName(context,peripheryconList);
            trafficInfo += "\n"+"以下路段正在施工建议绕行:"+tmpstr;
        }
        if(Util.isStringEmpty(trafficInfo)){
        	trafficInfo = defaultString;
        }
        
        Log.i(TAG, "播报字符串 = " + trafficInfo);
        return trafficInfo;
    }
    
    /**
     * Reads TYPE, CONGLEVEL, ROADNAME, DIRECTION and TYPEZW, one line per row. For TYPE "1",
     * CONGLEVEL "A", "B" or "C" appends road and direction with a jammed, slow or clear word, and
     * other levels add nothing; any other TYPE appends the TYPEZW text. toString is called on
     * TYPE, and on CONGLEVEL for TYPE "1", so these must be present.
     */
    public static String parseNearText(Context context,List<Map<String,Object>> trafficInfoList,String defaultString)
    {
        String trafficInfo = "";
        if (context == null) 
        {
            trafficInfo = defaultString;
            Log.i(TAG, "播报字符串 = " + trafficInfo);
            return trafficInfo;
        }
        if(trafficInfoList == null || trafficInfoList.isEmpty())
        {
        	trafficInfo = defaultString;
            Log.i(TAG, "播报字符串 = " + trafficInfo);
            return trafficInfo;
        }
        
        for (int k = 0; k < trafficInfoList.size(); k++) {
            Map<String, Object> m = trafficInfoList.get(k);
            if(m.get("TYPE").toString().equals("1")){
                String cong_level = m.get("CONGLEVEL").toString();
                if (cong_level.equals("A")) {
                    trafficInfo   += (String) m.get("ROADNAME")+ (String) m.get("DIRECTION")+ "拥堵\n";
                } else if (cong_level.equals("B")) {
                    trafficInfo   += (String) m.get("ROADNAME")+ (String) m.get("DIRECTION")+ "缓行\n";
                } else if (cong_level.equals("C")) {
                    trafficInfo   += (String) m.get("ROADNAME")+ (String) m.get("DIRECTION")+ "畅通\n";
                }
            }
            else{
                trafficInfo += (String) m.get("ROADNAME")+(String) m.get("DIRECTION")+(String) m.get("TYPEZW")+"\n";
            }
        }
        if(Util.isStringEmpty(trafficInfo)){
        	trafficInfo = defaultString;
        }
        
        Log.i(TAG, "播报字符串 = " + trafficInfo);
        return trafficInfo;
    }
	
	//根据路况信息的道路名称获取路况信息
	private static List<Map<String, Object>> getTrafficListbyRoadName(List<Map<String, Object>> tracfficlist,String roadName){
		// Returns rows whose ROAD_NAME equals roadName exactly, in input order.
		List<Map<String, Object>> resultL = new ArrayList<Map<String,Object>>();
		if(roadName == null || tracfficlist == null || tracfficlist.isEmpty()){
			return resultL;
		}
		for (int i = 0; i < tracfficlist.size(); i++) {
			Map<String, Object> tm = tracfficlist.get(i);
			String road = (String)tm.get("ROAD_NAME");
			if(roadName.equals(road)){
				resultL.add(tm);
			}
		}
		return resultL;
	}
	//结果集中查找所有的道路名称
	private static List<String> findRoadName(List<Map<String, Object>> tracfficlist){
	    // Keeps distinct ROAD_NAME values in first-seen order; a missing name is kept once as
	    // null.
	    List<String>  resultL = new ArrayList<String>();
	    if(tracfficlist == null || tracfficlist.isEmpty())
        {
        	return resultL;
        }
	    for (int i = 0; i < tracfficlist.size(); i++) {
            String roadNmae = (String) tracfficlist.get(i).get("ROAD_NAME");
                if (!resultL.contains(roadNmae)) {
                    resultL.add(roadNmae);
                }
            }
	    return resultL;
	}
	
	//结果集中查找所有的方向
	private static List<String> findDirection(List<Map<String, Object>> tracfficlist){
	    // The same walk as findRoadName, over DIRECTION values.
	    List<String>  resultL = new ArrayList<String>();
	    if(tracfficlist == null || tracfficlist.isEmpty())
        {
	        return resultL;
        }
	    for (int i = 0; i < tracfficlist.size(); i++) {
            String direction = (String) tracfficlist.get(i).get("DIRECTION");
                if (!resultL.contains(direction)) {
                    resultL.add(direction);
                }
            }
	    return resultL;
	}
	
}
