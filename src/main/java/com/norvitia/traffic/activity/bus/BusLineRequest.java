/*
 * Sends the bus-line queries to the server: keyword search, a line's detail and the count between
 * two stops. Each call builds a JSON body as a string, creates a new Request for its endpoint
 * under SERVER_SOFT_URL, gives it the caller's Handler and posts with the shared HTTP_TIMEOUT.
 */
package com.norvitia.traffic.activity.bus;

import android.os.Handler;

import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.service.request.Request;

import org.json.JSONObject;

/**
 * Type Name: BusLineRequest <br/>
 */
public class BusLineRequest
{
    
    public void search(String keyword, Handler handler)
    {
        // the keyword is free user text, so it is quoted as a proper JSON string
        String p = "{\"key\": " + JSONObject.quote(keyword) + "}";
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/searchBusLines.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
    }
    
    public void lineDetail(String buslinenum, String direction, Handler handler)
    {
        String p = "{\"buslinenum\": \"" + buslinenum + "\"," + "\"direction\": \"" + direction + "\"}";
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/busLinesInfoList.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
    }
    
    public void stationDetail(String buslinenum, String direction, String startlinesort, String endlinesort, Handler handler)
    {
        // Sends the start and end stop sort values along with the line and direction, all as JSON
        // strings.
        String p = "{\"buslinenum\": \"" + buslinenum + "\"," + "\"startlinesort\": \"" + startlinesort + "\"," + "\"endlinesort\": \"" + endlinesort
                + "\"," + "\"direction\": \"" + direction + "\"}";
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/busLinesCount.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
    }
    
}
