/*
 * Gathers many separate account and content calls: a payment order, login, push-id upload, social
 * share, the road-condition favourites, SSO login, a third-party profile lookup, a status post and
 * a news query. Most methods build a JSONObject and return early, without creating a Request, if
 * any put throws JSONException. They then POST the string body with Variable.HTTP_TIMEOUT as the
 * second argument. Unlike the other request classes here, no method registers with
 * BaseActivity.addRequest, so the caller's Handler is the only link to the reply. Two methods send
 * GET requests instead.
 */
package com.norvitia.traffic.service.request;

import android.os.Handler;

import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.json.JSONException;
import com.norvitia.traffic.util.json.JSONObject;

public class LoginRequest {
    /**
     * 金额提现，数据请求接口
     * 
     * @param iuid
     * @param creditnum
     * @param credittype
     * @param remark
     * @param orderstype
     * @param handler
     */
    public void pay(String iuid, String creditnum, String credittype,
            String remark, String orderstype, Handler handler) {
        JSONObject object = new JSONObject();
        try {
            object.put("creditnum", creditnum);
            object.put("iuid", iuid);
            object.put("credittype", credittype);
            object.put("remark", remark);
            object.put("orderstype", orderstype);
        } catch (JSONException e) {
            // The early return means nothing is sent when the body could not be fully built.
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        System.out.println("p====" + p);
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/sendorder.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        // Unlike the mmss-keyed calls in the other request classes, the second argument is the
        // constant Variable.HTTP_TIMEOUT, and nothing is registered with BaseActivity first.
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    /**
     * 请求登录线程
     * 
     * @param handler
     * @param username
     * @param password
     */
    public void login(String username, String password, String deviceid,
            String nickname, String appversion, Handler handler) {
        // This is read before the try, so it needs Main.getInstance() to return an instance. If it
        // returns null, a NullPointerException is thrown before any body is built.
        String packagename = Main.getInstance().getApplicationContext().getPackageName();
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            object.put("password", password);
            object.put("deviceid", deviceid);
            object.put("nickname", nickname);
            object.put("appversion", appversion);
            object.put("packagename", packagename);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/login.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }

    public void sendSinaWeiBo(String coutent, Handler handler) {
        // The body is a form-style status= pair rather than JSON, with coutent appended as given.
        // It goes to an external API URL instead of SERVER_SOFT_URL.
        String p = "status=" + coutent;
        String url = "https://api.weibo.com/2/statuses/update.json";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);
    }

    /**
     * 上传百度推送的ID
     * 
     * @param baiDuId
     * @param pagename
     * @param version
     * @param handler
     */
    public void sendBaiDuId(String baiDuId, String pagename, String version,
            Handler handler) {
        JSONObject object = new JSONObject();
        try {
            // platform is fixed at "1", the same value the share and message calls send, and the
            // push id travels under the deviceid key.
            object.put("platform", "1");
            object.put("deviceid", baiDuId);
            object.put("packagename", pagename);
            object.put("appversion", version);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL
                + "/norvitia_app/saveiosUserDriver.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    
    /**
     * 第三方QQ登录返回信息处理
     * @param access_token
     * @param oauth_consumer_key
     * @param openid
     * @param handler
     */
    public static void qqmsg(String access_token,String oauth_consumer_key,String openid,
            Handler handler){
        // All three values are joined straight into the query string, and the same full URL is
        // passed both to the constructor and to sendGetRequest.
        String url="https://openmobile.qq.com/user/get_simple_userinfo?access_token="+access_token+"&oauth_consumer_key="+oauth_consumer_key+"&openid="+openid;
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendGetRequest(url);
    }
    
    /**
     * 分享
     * @param iuid
     * @param userid
     * @param shareid
     * @param handler
     */
    public static void share(String iuid,String userid,String shareid ,String platform,
            Handler handler){
        String packagename = Main.getInstance().getApplicationContext().getPackageName();
        JSONObject object = new JSONObject();
        try {
            object.put("iuid", iuid);
            object.put("userid", userid);
            object.put("shareid", shareid);
            // app carries the installed package name read from Main, as login does.
            object.put("app", packagename);
            object.put("platform", "1");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/saveSocialShare.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    
    /**
     * 添加用户收藏路况
     * @param username
     * @param password
     * @param pointno
     * @param handler
     */
    public static void addUserFavorites(String username,String password,String pointno,
            Handler handler){
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            object.put("password", password);
            object.put("pointno", pointno);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/addUserFavorites.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    
    /**
     * 请求查询用户收藏路况
     * @param username
     * @param password
     * @param handler
     */
    public static void queryUserFavorites(String username, String password, Handler handler){
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            object.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/queryUserFavorites.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    
    /**
     * 删除用户收藏路况
     * @param username
     * @param password
     * @param fid
     * @param handler
     */
    public static void deleteUserFavorites(String username,String password, String fid,
            Handler handler){
        JSONObject object = new JSONObject();
        try {
            object.put("username", username);
            object.put("password", password);
            // The favourite id goes out under the key ids, not under a name matching the fid
            // parameter.
            object.put("ids", fid);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/delUserFavorites.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    
    /**
     * sso登陆接口
     * 
     */
    public void appSsoLogin(String username, String password, Handler handler) {
        JSONObject object = new JSONObject();
        try {
            // SSO login uses the iuUsername and iuPassword keys, unlike the username and password
            // keys that login sends.
            object.put("iuUsername", username);
            object.put("iuPassword", password);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        String p = object.toString();
        String url = Variable.SERVER_SOFT_URL + "/norvitia_app/appSsoLogin.jspx";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendPostRequest(p, Variable.HTTP_TIMEOUT);// 发送请求
    }
    
    /**
     * 请求查询实时新闻
     * @param handler
     */
    public void querynewdata(Handler handler) {
    	// This uses SERVER_MESSAGE_URL instead of SERVER_SOFT_URL. The Request is built with the
    	// bare URL, while the GET is sent with the token appended, e.g.
    	// .../querynewdata.html?token=abc.
    	String url = Variable.SERVER_MESSAGE_URL + "/manager/zxnjcms/Mess/List/querynewdata.html";
        Request request = new Request(url);
        request.setHandler(handler);
        request.sendGetRequest(url+"?token="+Variable.token);
    }
}
