/*
 * Shows one repair shop's details, passed in as a serialized map under the intent extra "data",
 * and lets a logged-in user favorite or unfavorite the shop and submit a one-to-five star rating.
 * onCreate finds the views, wires the rating stars, fills the screen from the map, then queries
 * the user's favorites. Each network call shows a progress dialog and answers through its own
 * Handler, which closes the dialog and branches on msg.what: 300 carries the response string, and
 * 310/311 are network errors. isFav and userFavId decide whether the favorite button adds or
 * deletes, and numOfStars holds the rating the confirm button sends.
 */
package com.norvitia.traffic.activity.near;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.FavoriteRequest;
import com.norvitia.traffic.service.request.NearInfoRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class MaintainShopActivity extends BaseActivity{
	Context mContext;
	ImageView shop_img;
	ImageView favor_img;
	ImageView assess_img;
	ImageView confirm_btn;
	TextView shop_name_txt;
	TextView favor_txt;
	TextView service_value;
	TextView add_value;
	TextView mobile_value;
	TextView preferential_value;
	RelativeLayout assess_rl;
	LinearLayout assess_ll;
    LinearLayout favor_btn;
    ImageView star1_img,star2_img,star3_img,star4_img,star5_img;
    private String TAG = MaintainShopActivity.class.getSimpleName();
    private AsyncImageLoader asyncImageLoader;
  //是否存在为收藏
    private boolean isFav = false;
    //用户收藏ID  用来删除收藏
    private String userFavId = "";
    
    /**
     * Replaced in initData by the map from the intent. Keys read in this class are STORENAME, PIC,
     * ADDRESS, SERVICE, TELEPHONE, ACTIVELINKEURL, EVALUATE and STOREID.
     */
    Map<String, Object> shopMap = new HashMap<String, Object>();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintain_shop_activity);
		mContext = this;
		
		// Created before initData, which uses it to load the shop picture.
		asyncImageLoader = new AsyncImageLoader();
		
		// Runs first because initData, setFavState and the handlers all write to the view fields
		// assigned here.
		initView();
		
		// Wires the clickable rating stars. These are a separate set of ids from the display stars
		// that initData fills.
		setListener();
		
		initData();
		
		// Runs after initData because the favorites response is matched against shopMap's STOREID.
		setFavState();
	}
	
	private void initView(){
		showTop("汽车养护","");
		    
		 	shop_img = (ImageView) findViewById(R.id.shop_img);
	        favor_img = (ImageView) findViewById(R.id.favor_img);
	        assess_img = (ImageView) findViewById(R.id.assess_img);
	        confirm_btn = (ImageView) findViewById(R.id.confirm_btn);
	        // Clicks on the confirm button, the offer text, the rating header and the favorite
	        // button all reach this activity's onClick, which branches on the view id.
	        confirm_btn.setOnClickListener(this);
	        
	        shop_name_txt = (TextView) findViewById(R.id.shop_name_txt);
	        favor_txt = (TextView) findViewById(R.id.favor_txt);
	        service_value = (TextView) findViewById(R.id.service_value);
	        add_value = (TextView) findViewById(R.id.add_value);
	        mobile_value = (TextView) findViewById(R.id.mobile_value);
	        preferential_value = (TextView) findViewById(R.id.preferential_value);
	        preferential_value.setOnClickListener(this);
	        
	        assess_rl = (RelativeLayout) findViewById(R.id.assess_rl);
	        assess_ll = (LinearLayout) findViewById(R.id.assess_ll);
	        assess_ll.setOnClickListener(this);
	        favor_btn = (LinearLayout) findViewById(R.id.favor_btn);
	        favor_btn.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
	@SuppressWarnings("unchecked")
	private void initData(){
		shopMap = (Map<String, Object>) getIntent().getExtras().getSerializable("data");
		// An empty map leaves every view as the layout defines it.
		if(shopMap.size() != 0){
			
			shop_name_txt.setText((String)shopMap.get("STORENAME"));
			
			if(shopMap.get("PIC") != null){
				String imageUrl = (String) shopMap.get("PIC");
	        	String imgUrlTemString = Variable.SERVER_IMAGE_URL + imageUrl;
	
	        	// Only the drawable this call returns is applied to shop_img, because the callback
	        	// body is empty.
	        	Drawable cacheImage = asyncImageLoader.loadDrawable(imgUrlTemString, new AsyncImageLoader.ImageCallback() {
	                        @Override
	                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
	                        }
	            });
	        	if(cacheImage != null){
	        		shop_img.setImageDrawable(cacheImage);
	        	}
			}
        	
        	// ADDRESS, SERVICE and TELEPHONE must be present because toString is called on them.
        	// An empty value shows the placeholder text instead.
        	if(!Util.isStringEmpty(shopMap.get("ADDRESS").toString())){
	        	add_value.setText(shopMap.get("ADDRESS").toString());
        	}else{
        		add_value.setText("暂无");
        	}
        	
        	if(!Util.isStringEmpty(shopMap.get("SERVICE").toString())){
        		service_value.setText(shopMap.get("SERVICE").toString());
        	}else{
        		service_value.setText("暂无");
        	}
        	
        	if(!Util.isStringEmpty(shopMap.get("TELEPHONE").toString())){
	        	mobile_value.setText((String)shopMap.get("TELEPHONE"));
        	}else{
        		mobile_value.setText("暂无");
        	}
        	
        	// Only the empty case changes the view: the line gets a no-offer text and gray color.
        	// A non-empty link keeps the layout's text, and onClick opens it.
        	if(Util.isStringEmpty((String)shopMap.get("ACTIVELINKEURL"))){
        		preferential_value.setText("暂无优惠信息");
        		preferential_value.setTextColor(getResources().getColor(R.color.gray));
        	}
        	
        	// EVALUATE must be a parseable decimal string. For example, "3.5" floors to 3, so
        	// star1 to star3 get the full icon and star4 gets the half icon, while star5 keeps the
        	// layout's icon.
        	double stars = Double.parseDouble((String)shopMap.get("EVALUATE"));
    		int intOfStars = (int) Math.floor(stars);
    		for(int i = 0; i < intOfStars; i ++){
    			Field f ;
    			try {
    				// Ids star1_img to star5_img are found by name through reflection on R.id. A
    				// failed lookup returns from initData, which also skips the half star.
    				f = R.id.class.getField("star" + (i + 1) + "_img");
    				((ImageView)findViewById(f.getInt(new R.id()))).setImageDrawable(mContext.getResources().getDrawable(R.drawable.star2));
    			} catch (Exception e) {
    				e.printStackTrace();
    				return;
    			}
    		}
    		
    		// Any fraction above the whole number, however small, adds one half star.
    		if(stars - intOfStars > 0){
    			Field f ;
    			try {
    				f = R.id.class.getField("star" + (intOfStars + 1) + "_img");
    				((ImageView)findViewById(f.getInt(new R.id()))).setImageDrawable(mContext.getResources().getDrawable(R.drawable.star1));
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
		}
	}
	
	/**
	 * With a stored login email, fetches the user's whole favorites list and lets
	 * getFavoriteshandler set isFav. Without one, it only shows the not-favorited state.
	 */
	private void setFavState(){
		LoginManager loginManager = new LoginManager(mContext);
		if(!Util.isStringEmpty(loginManager.getLoginEmail())){
			FavoriteRequest favoriteRequest = new FavoriteRequest();
			String userName = loginManager.getLoginEmail();
			String userPassword = loginManager.getloginPWD();
			showNetDialog(R.string.tips_str, R.string.net_work_request_str);
			favoriteRequest.newGetMyFavourite(userName,userPassword,"","",getFavoriteshandler);
		}else{
			favor_txt.setText("收藏");
        	favor_img.setImageDrawable(getResources().getDrawable(R.drawable.unfavor_icon));
		}
		
	}
	
    // 300: response received; 310/311: network errors
    private Handler getFavoriteshandler = new Handler() {
        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
        	closeNetDialog();
            int resultState = msg.what;
            Object object = msg.obj;
            switch (resultState){
            	
            	case 300:
            		Map<String,Object> map;
					try {
						// ResponsePaseUtil is used only to read the code. The same string is then
						// parsed again with Jackson to reach the objlist array.
						map = ResponsePaseUtil.getInstance().parseResponse((String)object);
						if(map != null && map.get("code") != null){
							String code = map.get("code").toString();
							if("1".equals(code)){
								
								// Collects the STOREID of every entry and keeps the
								// USERFAVORITESID of the entry for this shop, because the delete
								// request needs that id.
								String storeId = shopMap.get("STOREID").toString();
								ObjectMapper om = new ObjectMapper();
		            			Map<String, Object> json = om.readValue((String)object, Map.class);
		            			List<Map<String, Object>> objlist = (List<Map<String, Object>>) json.get("objlist");
		            			ArrayList<String> list = new ArrayList<String>();
		            			for(int i = 0; i < objlist.size(); i++){
		            				if(objlist.get(i).containsKey("STOREID")){
		            					list.add(objlist.get(i).get("STOREID").toString());
		            					if(storeId.equals(objlist.get(i).get("STOREID").toString())){
		            						userFavId = objlist.get(i).get("USERFAVORITESID") + "";
		            					}
		            				}
		            			}
		            			// When this shop is absent, userFavId is reset, so a later delete
		            			// cannot carry an id from an earlier match. A code other than "1",
		            			// or a parse exception, leaves the button unchanged.
		            			if(list.contains(storeId)){
		            				//存在收藏
		            				isFav = true;
		            				favor_txt.setText("取消收藏");
		                        	favor_img.setImageDrawable(getResources().getDrawable(R.drawable.favor_icon));
		            			}else{
		            				userFavId = "";
		            				isFav = false;
		            				favor_txt.setText("收藏");
		                        	favor_img.setImageDrawable(getResources().getDrawable(R.drawable.unfavor_icon));
		            			}
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
					}
                    break;
                case 310:
                case 311:
                    Log.e(TAG , "-- NETWORK_ERROR --");
                    ActivityUtil.showToast((Activity)mContext, R.string.net_error, Toast.LENGTH_SHORT);
                    break;
        }
        }
    };
    
    
	@Override
	public void onClick(View v) {
		// Created on every click, but only the favorite and confirm branches read it.
		LoginManager loginManager = new LoginManager(mContext);
		if(v.getId() == R.id.preferential_value){
			
			//判断URL 是否合法
			if(shopMap.size() > 0
					&&!Util.isStringEmpty((String)shopMap.get("ACTIVELINKEURL")) 
					&&Util.isUrlLegal(shopMap.get("ACTIVELINKEURL").toString())){
				//跳入h5页面
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("title","优惠信息");
				bundle.putString("url", shopMap.get("ACTIVELINKEURL").toString());
                intent.putExtras(bundle);
                intent.putExtra("allowShare", false);
                intent.setClass(mContext,WebViewActivity.class);
                startActivity(intent);
			}
			
		}else if(v.getId() == R.id.assess_ll){
			// Toggles the rating panel and swaps the arrow icon to match its new visibility.
			if(assess_rl.getVisibility() == View.VISIBLE){
        		assess_img.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
        		assess_rl.setVisibility(View.GONE);
        	}else{
        		assess_img.setImageDrawable(getResources().getDrawable(R.drawable.down_arrow));
        		assess_rl.setVisibility(View.VISIBLE);
        		
        	}
		}else if(v.getId() == R.id.favor_btn){
			//收藏维修店
			Intent intent = new Intent();
			// With no login email, opens LoginActivity and shows a login-required toast instead of
			// sending a request.
			if(Util.isStringEmpty(loginManager.getLoginEmail())){
              	intent.setClass(mContext, LoginActivity.class);
                startActivity(intent); 
                Toast mToast = Toast.makeText(mContext, R.string.needlogin, Toast.LENGTH_LONG);
              	mToast.show();
			}else{
				// isFav picks the action. When false, the shop is added at once. When true, the
				// user must confirm before the entry is deleted using userFavId.
				if(!isFav){
					FavoriteRequest request = new FavoriteRequest();
	                showNetDialog(R.string.tips_str, R.string.net_work_request_str);
					request.addUserFavoritesByNew(shopMap.get("STOREID").toString(), loginManager.getLoginEmail(), loginManager.getloginPWD(),"2", favHandler);
				}else if(isFav){
					new AlertDialog.Builder(mContext)
					.setTitle("要删除收藏吗？")
					.setMessage("确定删除" + shopMap.get("STORENAME"))
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The delete credentials come from the shared-preference keys
							// loginUserName and loginPWD, while the add path takes them from
							// LoginManager.
							String userName = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
							String passWord = SharePreferencesSettings.getStringValue(mContext, "loginPWD");
							FavoriteManager favoriteManager=new FavoriteManager();
			            	favoriteManager.deleteFavorite(userName,passWord,userFavId,deleteFavoriteHandler);
			            	showNetDialog(R.string.tips_str, R.string.net_work_request_str);
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.show();
				}
			}
		}else if(v.getId() == R.id.confirm_btn){
			NearInfoRequest nearInfoRequest = new NearInfoRequest();
            showNetDialog(R.string.tips_str, R.string.net_work_request_str);
            // Sends numOfStars as set by the star listeners in setListener. It is still 0 if no
            // star was tapped.
            nearInfoRequest.addUserEvaluate(loginManager.getMemberId(), shopMap.get("STOREID").toString(), numOfStars + "", "1", assesshandler);
		}
	}
    
    private Handler assesshandler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
       	closeNetDialog();
           int resultState = msg.what;
           Object object = msg.obj;
           switch (resultState){
           	
           	case 300:
            	Map<String,Object> map;
				try {
					map = ResponsePaseUtil.getInstance().parseResponse((String)object);
					if(map != null && map.get("code") != null){
						String code = map.get("code").toString();
						// Any code other than "1" shows the failure toast. A response with no code
						// shows nothing.
						if("1".equals(code)){
							Toast.makeText(mContext, "评价成功", Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(mContext, "评价失败", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
               break;
           case 310:
           case 311:
               Toast.makeText(mContext, R.string.net_error, Toast.LENGTH_SHORT).show();
               break;
       }
       }
   };
   
   
   /**
    * Rating picked on the input stars, from 1 to 5. It starts at 0 and is only changed by the
    * listeners added in setListener.
    */
   int numOfStars = 0;
   
   private void setListener(){
	   // The input stars use ids star6_img to star10_img, so i runs from 6 to 10 and index = i - 5
	   // maps each one to a rating from 1 to 5. For example, tapping star8_img sets numOfStars to
	   // 3.
	   for(int i = 6; i < 11; i ++){
   			Field f ;
   			try {
   				final int index = i - 5;
   				f = R.id.class.getField("star0_img".replace("0", i + ""));
   				findViewById(f.getInt(new R.id())).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						numOfStars = index;
						
						// Redraws all five input stars. Stars at or below the rating get the full
						// icon and the rest get the empty one, so a rating of 3 fills star6 to
						// star8 and empties star9 and star10.
						for(int j = 6; j < 11; j ++){
							Field f2 ;
							try {
								f2 = R.id.class.getField("star0_img".replace("0", j + ""));
								if(numOfStars < j - 5){
									((ImageView)findViewById(f2.getInt(new R.id()))).setImageDrawable(getResources().getDrawable(R.drawable.star0));
								}else{
									((ImageView)findViewById(f2.getInt(new R.id()))).setImageDrawable(getResources().getDrawable(R.drawable.star2));
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						}
						
					}
   				});
   			} catch (Exception e) {
   				e.printStackTrace();
   				// A missing id stops wiring the remaining stars. Stars wired before it keep their
   				// listeners.
   				break;
   			}
   		}
   }
   
   private Handler deleteFavoriteHandler = new Handler()
   {
       @Override
       public void handleMessage(Message msg)
       {
           closeNetDialog();
           int resultState = msg.what;
           Object  object=msg.obj;
           switch (resultState)
           {

               case 300:

                   try {
                       Map<String,Object> map=ResponsePaseUtil.getInstance().parseResponse((String)object);
                       if(map!=null&&map.get("code")!=null)
                       {
                           String code=map.get("code").toString();
                           // On success the button returns to its add state and isFav becomes
                           // false. userFavId keeps its old value, but the delete path only reads
                           // it while isFav is true.
                           if("1".equals(code))
                           {

                               Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                               favor_txt.setText("收藏");
	                   	    	favor_img.setImageDrawable(getResources().getDrawable(R.drawable.unfavor_icon));
	                   	    	isFav = false;
                               // Sends the same broadcast action used after a successful add.
                               Intent pickIntent = new Intent("com.norvitia.traffic.FavoriteAdded");
                               sendBroadcast(pickIntent);
                           }

                       }

                   } catch (Exception e) {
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
   
   private Handler favHandler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
       	closeNetDialog();
           int resultState = msg.what;
           Object object = msg.obj;
           switch (resultState){
           	
           	case 300:
           		Map<String,Object> map;
				try {
					ObjectMapper mapper = new ObjectMapper();
		            // Parses the response with Jackson directly rather than with ResponsePaseUtil.
		            // A map without a code shows the failure toast, while a code other than "1"
		            // shows nothing.
		            map = mapper.readValue((String)object,Map.class);
					if(map != null && map.get("code") != null){
						String code = map.get("code").toString();
						if("1".equals(code)){
							Toast.makeText(mContext, "收藏成功", Toast.LENGTH_LONG).show();
							isFav = true;
							favor_txt.setText("取消收藏");
                        	favor_img.setImageDrawable(getResources().getDrawable(R.drawable.favor_icon));
                        	Intent pickIntent = new Intent("com.norvitia.traffic.FavoriteAdded");
                            sendBroadcast(pickIntent);
                            // Queries the favorites list again so userFavId picks up the new
                            // entry's id, which a later delete needs.
                            setFavState();
						}
					}else{
						Toast.makeText(mContext, "收藏失败", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
               break;
           case 310:
           case 311:
               Log.e(TAG , "-- NETWORK_ERROR --");
               ActivityUtil.showToast(MaintainShopActivity.this, R.string.net_error, Toast.LENGTH_SHORT);
               break;
       }
       }
   };
}
