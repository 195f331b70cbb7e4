/*
 * Shows a discovery screen with shortcut tiles to other screens, and fills a fuel price panel from
 * one network request made when the screen is created. initView finds the price views and sets
 * this activity as click listener on the tiles. initData shows a progress dialog and starts the
 * request. goHandler receives the reply, closes the dialog, parses the JSON and passes each fuel
 * entry to checkOil, which writes the price and trend icon for the matching grade. onClick opens
 * the target screen for each tile, and three of them return early when the login check fails.
 */
package com.norvitia.traffic.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.maintain.CarFileActivity;
import com.norvitia.traffic.activity.maintain.OilPriceActivity;
import com.norvitia.traffic.activity.regularbus.RegularBusActivity;
import com.norvitia.traffic.activity.report.BlackTailActivity;
import com.norvitia.traffic.service.request.MaintainRequest;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.MarqueeTextView;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class FindActivity extends BaseActivity {
	
	private Context mContext;
	private RelativeLayout carpoolRL;
	private RelativeLayout recordRL;
	private RelativeLayout oilRL;
	private RelativeLayout regularBusRL;
	private RelativeLayout exhaustRL;
	
	/**
	 * Each grade has a price TextView and an ImageView for its trend icon; checkOil writes both,
	 * and the 92 price text is also read back in onClick.
	 */
	private MarqueeTextView oilNewsTV;
	private TextView price89TV;
	private ImageView change89IV;
	
	private TextView price92TV;
	private ImageView change92IV;
	
	private TextView price95TV;
	private ImageView change95IV;
	
	private TextView priceDieseTV;
	private ImageView changeDieseIV;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.find);
        mContext = this;
        
        // initView must run before initData because goHandler writes to the views that initView
        // looks up.
        initView();
        initData();
    }
	
	@Override
    public void onClick(View v) {
		super.onClick(v);
		// The branches are separate if statements, not else-if, so more than one would run if view
		// ids were ever shared.
		if (v.getId() == R.id.carpool_rl) {
			Bundle bundle = new Bundle();
			bundle.putString("title", "智行拼车");
			bundle.putString("url", "http://zhixing.baopinche.cn/");			
			Intent intent = new Intent(mContext, WebViewActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
		
		if (v.getId() == R.id.record_rl) {
			// When isLogin returns false, the method returns at once and no screen opens.
			if (!isLogin(mContext, -1)) {
                return;
            }
			Intent intent = new Intent(mContext, CarFileActivity.class);	
			startActivity(intent);
		}
		
		// Matches on the view object itself rather than its id; this works only because initView
		// stored this tile in oilRL.
		if (v == oilRL) {
            if (!isLogin(mContext, -1)) {
                return;
            }
            Intent intent = new Intent(mContext, OilPriceActivity.class);
            Bundle bundle = new Bundle();
            // Passes whatever the 92 price view shows at click time; if the reply has not arrived
            // or had no 92# entry, that is the layout's own text.
            bundle.putString("oil_price", price92TV.getText().toString().trim());
            intent.putExtras(bundle);
            startActivity(intent);
        }
		
		if (v.getId() == R.id.regular_bus_rl) {
			if (!isLogin(mContext, -1)) {
                return;
            }
			Intent intent = new Intent(mContext, RegularBusActivity.class);
			startActivity(intent);
		}
		
		// The exhaust tile opens its screen without the login check the other tiles use.
		if (v.getId() == R.id.exhaust_rl) {
			Intent intent = new Intent(mContext, BlackTailActivity.class);
			startActivity(intent);
		}
	}
    
    private void initView() {
    	showTop("发现", "");  
        findViewById(R.id.btn_back).setVisibility(View.GONE);
        
        oilNewsTV = (MarqueeTextView) findViewById(R.id.oil_news_tv);
        price89TV = (TextView) findViewById(R.id.price_89_tv);
        change89IV = (ImageView) findViewById(R.id.change_89_iv);
        price92TV = (TextView) findViewById(R.id.price_92_tv);
        change92IV = (ImageView) findViewById(R.id.change_92_iv);
        price95TV = (TextView) findViewById(R.id.price_95_tv);
        change95IV = (ImageView) findViewById(R.id.change_95_iv);
        priceDieseTV = (TextView) findViewById(R.id.price_diese_tv);
        changeDieseIV = (ImageView) findViewById(R.id.change_diese_iv);
        
        carpoolRL = (RelativeLayout) findViewById(R.id.carpool_rl);
        carpoolRL.setOnClickListener(this);
        recordRL = (RelativeLayout) findViewById(R.id.record_rl);
        recordRL.setOnClickListener(this);
        oilRL = (RelativeLayout) findViewById(R.id.oil_rl);
        oilRL.setOnClickListener(this);
        regularBusRL = (RelativeLayout) findViewById(R.id.regular_bus_rl);
        regularBusRL.setOnClickListener(this);
        exhaustRL = (RelativeLayout) findViewById(R.id.exhaust_rl);
        exhaustRL.setOnClickListener(this);
    }

    /**
     * Opens the progress dialog before the request; goHandler closes it as the first step of every
     * message it handles, including codes it ignores.
     */
    private void initData() {
        MaintainRequest request = new MaintainRequest();
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        request.getOilPriceInfo(goHandler);    	
    }
    
    /**
     * Built when the activity is constructed, so it is bound to the main thread's looper and can
     * touch views directly in handleMessage.
     */
    @SuppressLint("HandlerLeak")
    private Handler goHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {
                // Only message code 300 is parsed; any other code just closes the dialog.
                case 300:
                	try {
                		ObjectMapper mapper = new ObjectMapper();
		                Map<String, Object> map = mapper.readValue((String)object, Map.class);
		                if (map != null && map.get("code") != null) {
		                    String code = map.get("code").toString();
		                    // The code is compared as text, so a JSON number 1 and a string "1"
		                    // both pass, since Integer 1 gives "1" from toString.
		                    if ("1".equals(code)) {
		                    	Map<String, Object> objMap = (Map<String, Object>) map.get("obj");
		                    	
		                		// Expects "obj" to be a map that holds the news text under OILDES;
		                		// a reply without it fails the cast or lookup and drops into the
		                		// catch.
		                		oilNewsTV.setText(Util.stringProtect(objMap.get("OILDES")));
		                    
			                    List<Map<String, Object>> objistMap = (List<Map<String, Object>>) map.get("objlist");
			                    // Entries are applied in list order, so if two entries share a
			                    // grade, the later one wins.
			                    for (Map<String, Object> oilMap : objistMap) {
			                    	checkOil(oilMap);
			                    }
		                    }
		                }
		            } catch (Exception e) {
		            }
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * Tests the entry's OILTYPE against four labels and updates only the matching pair of views;
     * an entry with any other label changes nothing.
     */
    private void checkOil(Map<String, Object> oilMap) {
    	if (Util.stringProtect(oilMap.get("OILTYPE")).equals("89#")) {
    		price89TV.setText(Util.stringProtect(oilMap.get("OILINCREASEPRICE")));

        	// INCREASETYPE "0" picks the down icon, "1" the up icon, and any other value the same
        	// icon; for example, {OILTYPE "92#", OILINCREASEPRICE "7.35", INCREASETYPE "1"} sets
        	// the 92 price to "7.35" with the up arrow.
        	if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("0")) {
        		change89IV.setImageResource(R.drawable.oil_down);
        	} else if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("1")) {
        		change89IV.setImageResource(R.drawable.oil_up);
        	} else {
        		change89IV.setImageResource(R.drawable.oil_same);
        	}
    	}
    	
    	if (Util.stringProtect(oilMap.get("OILTYPE")).equals("92#")) {
    		price92TV.setText(Util.stringProtect(oilMap.get("OILINCREASEPRICE")));

    		if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("0")) {
    			change92IV.setImageResource(R.drawable.oil_down);
    		} else if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("1")) {
    			change92IV.setImageResource(R.drawable.oil_up);
        	} else {
        		change92IV.setImageResource(R.drawable.oil_same);
        	}
    	}
    	
    	if (Util.stringProtect(oilMap.get("OILTYPE")).equals("95#")) {
    		price95TV.setText(Util.stringProtect(oilMap.get("OILINCREASEPRICE")));

        	if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("0")) {
        		change95IV.setImageResource(R.drawable.oil_down);
        	} else if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("1")) {
        		change95IV.setImageResource(R.drawable.oil_up);
        	} else {
        		change95IV.setImageResource(R.drawable.oil_same);
        	}
    	}
    	
    	// The fourth label goes to the Diese views and follows the same icon rules as the grades
    	// above.
    	if (Util.stringProtect(oilMap.get("OILTYPE")).equals("柴油")) {
    		priceDieseTV.setText(Util.stringProtect(oilMap.get("OILINCREASEPRICE")));

        	if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("0")) {
        		changeDieseIV.setImageResource(R.drawable.oil_down);
        	} else if (Util.stringProtect(oilMap.get("INCREASETYPE")).equals("1")) {
        		changeDieseIV.setImageResource(R.drawable.oil_up);
        	} else {
        		changeDieseIV.setImageResource(R.drawable.oil_same);
        	}
    	}
    }
      
}
