/*
 * Shows one monitoring point. onCreate binds the views, then initData reads a serialized map from
 * the "map" extra, fills the speed, volume, saturation and growth readings, and loads a local map
 * page into a WebView with this activity exposed to its JavaScript as "javatojs". When the page
 * calls Callfunction, webViewHandler passes a direction code and the coordinates back into the
 * page's showMap. The favourite button's state lives in isFav and userFavId: the favourites query
 * handler sets them, and the add and delete reply handlers update them. Each reply carries its
 * text with what 300, and the add and delete handlers toast on 310 or 311.
 */
package com.norvitia.traffic.activity.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.FavoriteRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class SeeInMapActivity  extends BaseActivity {
	private Context mContext;
	private WebView webview;
	/**
	 * Message code webViewHandler acts on; Callfunction sends 0 to match it.
	 */
	private final int LOAD_WEBVIEW=0;
	private TextView speedTV,yesterdaySpeedTV,vehicleTV,growTV,saturationTV;
	private String LONGITITUDE,LATITUDE,DIRECTION;
	private String roadName;
	private Button favouriteBtn;
	private String pointNO;
	/**
	 * Chooses addFav's branch: false sends an add request, true asks to delete.
	 */
	private boolean isFav=false;
	/**
	 * USERFAVORITESID of this point from the latest favourites query, passed to deleteFavorite.
	 */
	private String userFavId = "";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.see_in_map);
		// initView must run first, since initData and setFavState write to the views it looks up.
		initView();
		initData();
	}

	
	private void initView()
	{
		favouriteBtn = (Button)findViewById(R.id.btn_addFav);
		favouriteBtn.setVisibility(View.VISIBLE);
        favouriteBtn.setOnClickListener(this);
		speedTV = (TextView)findViewById(R.id.speed_value);
		yesterdaySpeedTV = (TextView)findViewById(R.id.yes_speed_value);
		vehicleTV = (TextView)findViewById(R.id.vehicle_value);
		growTV = (TextView)findViewById(R.id.grow_value);
		saturationTV = (TextView)findViewById(R.id.baohedu_value);
		webview = (WebView)findViewById(R.id.locationview);
	}
	/**
	 * 收藏地点
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v==favouriteBtn)
		{
			addFav();
		}
		
	}
	@SuppressWarnings("unchecked")
	private void initData()
	{
		Map<String, Object> map = (Map<String, Object>)getIntent().getSerializableExtra("map");
		pointNO=Util.stringProtect(map.get("POINTNO"));
		setFavState();
		// Coordinates go through toJsNumber because they are spliced straight into a javascript:
		// URL.
		LONGITITUDE = toJsNumber(Util.stringProtect(map.get("LONGITUDE")));
		LATITUDE = toJsNumber(Util.stringProtect(map.get("LATITUDE")));
		DIRECTION = Util.stringProtect(map.get("DIRECTION"));
		roadName = Util.stringProtect(map.get("DISPLAY_NAME"));

		showTop(roadName, "");

		speedTV.setText(Util.stringProtect(map.get("INSTANTSPEED"))+"km/h");
		String CONG_LEVEL=Util.stringProtect(map.get("CONG_LEVEL"));
		// Levels A, B and C each tint the speed panel; any other level leaves its background
		// unchanged.
		if(CONG_LEVEL.equals("A"))
		{
			findViewById(R.id.speed_ll).setBackgroundColor(Color.parseColor("#ff3c0e"));
		}
		else if(CONG_LEVEL.equals("B"))
		{
			findViewById(R.id.speed_ll).setBackgroundColor(Color.parseColor("#fe870f"));

		}
		else if(CONG_LEVEL.equals("C"))
		{
			findViewById(R.id.speed_ll).setBackgroundColor(Color.parseColor("#43bb38"));
		}

		yesterdaySpeedTV.setText(Util.stringProtect(map.get("LASTINSTANTSPEED"))+"km/h");
		vehicleTV.setText(Util.stringProtect(map.get("VEHICLEVOLUME"))+"辆");
		if(!Util.isStringEmpty(Util.stringProtect(map.get("VEHICLESATURATION"))))
		{
			// The saturation fraction is shown as a percentage to one decimal, e.g. "0.8534" gives
			// 85.34, rounded half up to "85.3%".
			saturationTV.setText(BigDecimal.valueOf(Double.parseDouble(Util.stringProtect(map.get("VEHICLESATURATION")))).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
		}

		String RATEOFVEHGROWTH = Util.stringProtect(map.get("RATEOFVEHGROWTH"));
		if(!Util.isStringEmpty(RATEOFVEHGROWTH))
		{
			// This raw text is always overwritten by one of the branches below. Zero counts as
			// growth, so "0" shows "+0.0%" in red, "0.125" shows "+12.5%", and "-0.05" shows
			// "-5.0%" in green.
			growTV.setText((Double.parseDouble(RATEOFVEHGROWTH)*100)+"%");
			if(Double.parseDouble(RATEOFVEHGROWTH)>=0)
			{
				growTV.setTextColor(getResources().getColor(R.color.red));
				growTV.setText("+"+ BigDecimal.valueOf(Double.parseDouble(RATEOFVEHGROWTH)).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
			}
			else
			{
				growTV.setTextColor(getResources().getColor(R.color.top_text_green));
				growTV.setText(BigDecimal.valueOf(Double.parseDouble(RATEOFVEHGROWTH)).multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP)+"%");
			}
		}


		// JavaScript must be on both for the page's showMap and for the page to call Callfunction
		// through the "javatojs" object.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(false);
        //为网页添加本地接口
        webview.addJavascriptInterface(this, "javatojs");
		webview.loadUrl("file:///android_asset/monitormap/index.html");
	}

	/**
	 * Returns the value re-printed as a Java double, or an empty string when it is null or not a
	 * number, so only a numeric literal or nothing reaches the script; e.g. "116" gives "116.0"
	 * and "abc" gives "".
	 */
	private static String toJsNumber(String value)
	{
		if (value == null)
		{
			return "";
		}
		try
		{
			return String.valueOf(Double.parseDouble(value));
		}
		catch (NumberFormatException e)
		{
			return "";
		}
	}

	/**
	 * When logged out, only the label is set and isFav keeps its value. When logged in, the user's
	 * favourites are fetched, and getFavoriteshandler settles isFav, the label and userFavId.
	 */
	private void setFavState()
	{
		LoginManager loginManager = new LoginManager(mContext);
		if (Util.isStringEmpty(loginManager.getLoginEmail()))
		{
			favouriteBtn.setText("收藏");
		}
		else
		{
			FavoriteRequest request = new FavoriteRequest();
			String username=loginManager.getLoginEmail();
			String password=loginManager.getloginPWD();
			request.newGetMyFavourite(username, password, "", "", getFavoriteshandler);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler getFavoriteshandler =new Handler()
	{
		@SuppressWarnings("unchecked")
		public void handleMessage(
				android.os.Message msg) {
			int what =msg.what;
			Object object = msg.obj;
			switch (what)
			{
				case 300:
					try {
						ObjectMapper mapper =new ObjectMapper();
						Map<String, Object> map=mapper.readValue((String)object, Map.class);
						if(null!=map && null!=map.get("code") )
						{
							String code=map.get("code").toString();
							if("1".equals(code))
							{
								String pointNo = pointNO;
								// A point number that is not four characters long loses its first
								// four, e.g. "12340007" becomes "0007". One shorter than four
								// throws, which the catch below only logs, leaving the button as
								// it was.
								if(pointNo.length() != 4)
								{
									pointNo = pointNo.substring(4); // 先要保证 pointNo 为4位数的
								}
								List<Map<String, Object>> objlist = (List<Map<String, Object>>) map.get("objlist");
								ArrayList<String> list = new ArrayList<String>();
								// Every entry with a POINTNO is collected; if several match, the
								// last one's USERFAVORITESID wins. A missing objlist throws and is
								// likewise only logged.
								for (int i = 0; i < objlist.size(); i++)
								{
									if(objlist.get(i).containsKey("POINTNO"))
									{
										list.add(objlist.get(i).get("POINTNO").toString());
										if(pointNo.equals(objlist.get(i).get("POINTNO").toString()))
										{
											userFavId =  objlist.get(i).get("USERFAVORITESID")+"";
										}
									}
						        }
								if (list.contains(pointNo)) {
									isFav = true;
									favouriteBtn.setText("取消收藏");

								} else {
									isFav = false;
									favouriteBtn.setText("收藏");
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default :
					break;
			}
		}
	};

	/**
	 * When logged out, opens LoginActivity with actionAfterLogin 1 and changes nothing else; when
	 * logged in, isFav picks between an add request and a confirmed delete.
	 */
	private void addFav() {
		LoginManager loginManager = new LoginManager(mContext);
		if (Util.isStringEmpty(loginManager.getLoginEmail())) {
			Intent mIntent = new Intent();
			mIntent.setClass(mContext, LoginActivity.class);
			mIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
			startActivity(mIntent);
		}else {
			if (!isFav) {
				String username = loginManager.getLoginEmail();
				String password = loginManager.getloginPWD();
				FavoriteRequest request = new FavoriteRequest();
				request.addUserFavoritesByNew(pointNO, username, password,"1", addFavoriteshandler);
				
			} else {
				String message = "将会删除此收藏" + roadName;

				new AlertDialog.Builder(mContext)
						.setTitle("要删除收藏吗？").setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							  public void onClick(DialogInterface dialog, int which)
							  {
								  // Delete reads credentials from shared preferences, not from
								  // LoginManager as the add path does.
								  String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
								  String password = SharePreferencesSettings.getStringValue(mContext, "loginPWD");
								  FavoriteManager favoriteManager = new FavoriteManager();
								  favoriteManager.deleteFavorite(username,password,userFavId,deleteFavoriteHandler);
							  }
						})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								}).show();
			}

		}
	}

	@SuppressLint("HandlerLeak")
	private Handler addFavoriteshandler =new Handler()
	{
		public void handleMessage(
				android.os.Message msg) {
			int what =msg.what;
			Object object = msg.obj;
			switch (what)
			{
				case 300:
					try {
						Map<String, Object> map = ResponsePaseUtil
								.getInstance().parseResponse((String)object);
						if (map != null && map.get("code") != null) {
							String code = map.get("code").toString();
							
							if ("1".equals(code)) {
								Toast.makeText(mContext, "收藏成功",
										Toast.LENGTH_SHORT).show();
								favouriteBtn.setText("取消收藏");
								isFav = true;
								// Re-querying is what fills userFavId for the new favourite, so a
								// delete right after adding has an id to send.
								setFavState();
								//关联菜单收藏列表中更新收藏数据
								String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
								CacheOpt db = new CacheOpt();
								// The reply text is cached per user under the username plus
								// "FavoritesCatch", saved when absent and updated otherwise. The
								// broadcast then tells other screens of the change.
								String value = db.getValue(username+"FavoritesCatch", mContext);
								if(value == null)
								{
									db.save(username+"FavoritesCatch", (String)object, mContext);
								}else
								{
									db.update(username+"FavoritesCatch", (String)object, mContext);
								}
								Intent mintent = new Intent("com.norvitia.traffic.FavoriteAdded");
								sendBroadcast(mintent);
							} else if ("2".equals(code)) {
								Toast.makeText(mContext, "已经收藏",
										Toast.LENGTH_SHORT).show();
								favouriteBtn.setText("取消收藏");
								isFav = true;
							}
						} else {
							Toast.makeText(mContext, "网络错误，收藏失败，请重试！",
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 310:
				case 311:
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
					break;
				default :
					break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler deleteFavoriteHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			int what = msg.what;
			Object object = msg.obj;
			switch (what)
			{
				case 300:
					try
					{
						Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
						if (map != null && map.get("code") != null)
						{
							String code = map.get("code").toString();
							// Codes other than 1 show nothing and leave isFav as it was.
							if ("1".equals(code))
							{
								Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
								favouriteBtn.setText("收藏");
								isFav = false;
							}
						}
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				case 310:
				case 311:
					Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Nulling webview makes a late Callfunction message do nothing, since webViewHandler
		// checks for null.
		if(webview!=null)
		{
			webview.destroy();
			webview=null;
		}
	}
	/**
	 * Called by the page's JavaScript off the main thread, so it only posts a message; the WebView
	 * is touched on the main thread in webViewHandler.
	 */
	@JavascriptInterface
	public void Callfunction()
	{
		webViewHandler.sendEmptyMessage(0);
	}
	
	private  Handler  webViewHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			int what =msg.what;
			switch (what) {
			case LOAD_WEBVIEW:
				if(webview!=null){
					String a="南向北";
					String b="北向南";
					String c="东向西";
					String d="西向东";
                    // A null direction is treated as west to east. The four known directions map
                    // to codes 1 to 4 and anything else to 0; e.g. "南向北" with coordinates 116.4
                    // and 39.9 gives javascript:showMap(1,116.4,39.9).
                    if(DIRECTION==null)
                    {
                    	DIRECTION=d;
                    }
					if(DIRECTION.equals(a))
					{
						String direction="1";
						webview.loadUrl("javascript:showMap("+direction+","+LONGITITUDE+","+LATITUDE+")");
					}
					else if(DIRECTION.equals(b))
					{
						String direction="2";
						webview.loadUrl("javascript:showMap("+direction+","+LONGITITUDE+","+LATITUDE+")");
					}
					else if(DIRECTION.equals(c))
					{
						String direction="3";
						webview.loadUrl("javascript:showMap("+direction+","+LONGITITUDE+","+LATITUDE+")");
					}
					else if(DIRECTION.equals(d))
					{
						String direction="4";
						webview.loadUrl("javascript:showMap("+direction+","+LONGITITUDE+","+LATITUDE+")");
					}
					else
					{
						String direction="0";
						webview.loadUrl("javascript:showMap("+direction+","+LONGITITUDE+","+LATITUDE+")");
					}
				}
				break;
			default:
				break;
			}
		};
	};
	
	
	
	

}
