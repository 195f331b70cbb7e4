/*
 * Shows a list of video points with an alphabet side bar for jumping to a letter. The list comes
 * from a local cache, or from a network request when the cache is empty; a successful reply
 * replaces the cache. Points with a picture become ContentValues rows for the adapter, and their
 * raw maps are kept in trafficList1 in the same order, so a list position also indexes the point's
 * data. When launched in ADD_FAVORITE mode, addFavorite sends a request whose reply updates the
 * per-user favorites cache, broadcasts the addition, sets RESULT_OK and closes the activity.
 */
package com.norvitia.traffic.activity.video;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.FavoriteRequest;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.widget.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频点列表
 */


public class VideoPointListActivity extends BaseActivity {

    private String TAG = VideoPointListActivity.class.getSimpleName();
    private Context mContext;
    ImageView msgimg;
    private TextView titleTextView = null;
    private QuickAlphabeticBar  quickAlphabeticBar;
    private ListView personList;
    private VideoPointListAdapter adapter;
    private TextView overlayTextView;
    /**
     * A single Runnable instance is reused so handler.removeCallbacks can cancel a pending hide
     * before a new one is posted.
     */
    private OverlayThread overlayThread = new OverlayThread();
    private Button btn_back;

    //参数
    public static String LAUNCH_MODE_KEY = "com.norvitia.traffic.videopointlistmode";
    /**
     * Holds SHOW_VIDEO_POINT or ADD_FAVORITE as read from the intent; it only changes the
     * adapter's mode in setAdapter.
     */
    private int mLaunchMode;

    //参数值
    public static final  int SHOW_VIDEO_POINT = 0;
    public static final  int ADD_FAVORITE = 1;



    //映射值
    private static final String SORT_KEY = "sort_key";

    /**
     * Rows shown by the adapter; each carries POINT_ENAME under SORT_KEY, which alphaIndexer
     * lookups depend on.
     */
    private List<ContentValues> list;
    private List<Map<String,Object>> trafficList = new ArrayList<>();
    /**
     * Filled in step with list, so index i here is the raw map behind row i; addFavorite reads
     * POINT_NO through this pairing.
     */
    private List<Map<String,Object>> trafficList1 = new ArrayList<>();

    //我的收藏
    private List<Map<String,Object>> myFavoriteList = new ArrayList<>();

    FavoriteManager manager = new FavoriteManager();

    int flag = 0;

    /**
     * Marks each position passed to addFavorite as true; entries are only ever added.
     */
    public HashMap<Integer, Boolean> selected = new HashMap<Integer, Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityTitle = getString(R.string.title_videopointlist);
        mContext = this;

        Intent startIntent = getIntent();
        // If the caller set no mode extra, the list opens in plain SHOW_VIDEO_POINT mode.
        mLaunchMode = startIntent.getIntExtra(LAUNCH_MODE_KEY,SHOW_VIDEO_POINT);

        setContentView(R.layout.store);
        initView();
        setListner();
        // Loads points by passing an empty point string to the cache query and, if needed, to the
        // network request.
        pointdetail("");
    }

    private void initView() {
        titleTextView = (TextView) findViewById(R.id.top_title);
        titleTextView.setText("视频点列表");
        personList = (ListView) findViewById(R.id.listView);
        quickAlphabeticBar = (QuickAlphabeticBar) findViewById(R.id.mQuickAlphabeticBar);
        overlayTextView = (TextView) findViewById(R.id.tvLetter);
        // The letter overlay starts hidden; it appears only while the alphabet bar is touched, and
        // OverlayThread later sets it to GONE.
        overlayTextView.setVisibility(View.INVISIBLE);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setVisibility(View.VISIBLE);
    }

    // 设置监听
    private void setListner() {

        quickAlphabeticBar.setOnTouchingLetterChangedListener(new QuickAlphabeticBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                Log.d(TAG,"s:"+s);
                overlayTextView.setText(s);
                overlayTextView.setVisibility(View.VISIBLE);
                // Cancelling the pending hide before posting a new one keeps the overlay up while
                // letters keep changing, then hides it one second after the last change.
                handler.removeCallbacks(overlayThread);
                handler.postDelayed(overlayThread, 1000);
                // A negative alphaIndexer result means no row starts with that letter, so the list
                // is not scrolled.
                if(adapter != null && adapter.alphaIndexer(s)>=0){
                    int position = adapter.alphaIndexer(s);
                    Log.i("coder", "position:" + position);
                    personList.setSelection(position);
                }
            }
        });

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 隐藏字母提示层
     */
    private class OverlayThread implements Runnable {

        @Override
        public void run() {
            overlayTextView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause below, so Baidu Mobile Statistics can time how long this
        // page is shown.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Reads cached points; each one with a PIC value becomes a row, and only when the cache
     * returns nothing does it fall back to the network.
     */
    private void pointdetail(String point) {
        CacheOpt db = new CacheOpt();
        trafficList = db.getMonitor(point, mContext);
        if ( null != trafficList && !trafficList.isEmpty() ) {
            list = new ArrayList<ContentValues>();
            for (int i = 0; i < trafficList.size(); i++) {
                Map<String,Object> m = trafficList.get(i);
                // Gives the cached map a lowercase pic key, the same key the network path reads
                // its picture from.
                m.put("pic",(String) m.get("PIC"));
                ContentValues cv = new ContentValues();
                String DISPLAY_NAME =(String) m.get("DISPLAY_NAME");
                String DIRECTION = (String) m.get("DIRECTION");
                String POINT_NO = (String) m.get("POINT_NO");
                String POINT_ENAME = (String) m.get("POINT_ENAME");
                String LONGITUDE =(String) m.get("LONGITUDE");
                String LATITUDE = (String) m.get("LATITUDE");

                // Entries without a PIC value are left out of both list and trafficList1, which
                // keeps the two lists aligned.
                if (!myFavoriteList.contains(m)&&m.get("PIC") != null) {

                    String imageUrl =(String) m.get("PIC");

                    if(ApplicationUtil.isDataSavingModeEnabled(mContext)){
                        // In data-saving mode every ".jpg" in the URL is replaced, for example
                        // "x/cam.jpg" becomes "x/cam_l.jpg"; the stored map keeps the original
                        // URL.
                        imageUrl = imageUrl.replace(".jpg","_l.jpg");
                    }

                    m.put("pic",(String) m.get("PIC"));
                    if (imageUrl != null && !"".equals(imageUrl)) {
                        cv.put("DISPLAY_NAME", DISPLAY_NAME);
                        cv.put("DIRECTION", DIRECTION);
                        cv.put("POINT_NO", POINT_NO);
                        cv.put("imageUrl", imageUrl);
                        cv.put(SORT_KEY, POINT_ENAME);
                        cv.put("LONGITUDE",LONGITUDE);
                        cv.put("LATITUDE",LATITUDE);
                        list.add(cv);
                        trafficList1.add(m);
                    }
                }
            }
            // If every cached entry was filtered out, no adapter is set and no network request is
            // made.
            if (list.size() > 0) {
                setAdapter(list);
            }
        } else {

            // The reply is delivered to handler: what 300 carries the response text, while 310 and
            // 311 show a network error.
            StoreRequest request = new StoreRequest();
            request.pointdetail(point, handler);
        }

    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Object object = msg.obj;

            switch (what) {
                // Parses the response; code 1 replaces the cache and builds rows, any other code
                // shows a network error, and a null map or missing code does nothing.
                case 300:
                    Map<String,Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
                    if (null != map && null != map.get("code")) {
                        if ((Integer) map.get("code") == 1) {
                            // 将查到的信息放入缓存
                            trafficList = (List<Map<String,Object>>) map.get("objlist");

                            CacheOpt db = new CacheOpt();
                            // The old cache is cleared before the new objlist is checked, so an
                            // empty or missing objlist still leaves the cache empty.
                            db.deleteMonitor(mContext);
                            if (trafficList != null && !trafficList.isEmpty()) {
                                list = new ArrayList<ContentValues>();
                                for (int i = 0; i < trafficList.size(); i++) {
                                    Map<String,Object> m = trafficList.get(i);
                                    // Every returned entry is cached, including those without a
                                    // picture that are not shown.
                                    db.updateMonitor(m, mContext);

                                    ContentValues cv = new ContentValues();
                                    String DISPLAY_NAME = (String) m.get("DISPLAY_NAME");
                                    String DIRECTION =(String) m.get("DIRECTION");
                                    String POINT_NO = (String) m.get("POINT_NO");
                                    String POINT_ENAME =(String) m.get("POINT_ENAME");

                                    if (!myFavoriteList.contains(m)&&m.get("pic") != null) {

                                        String POINT_PIC = (String) m.get("pic");

                                        if (POINT_PIC != null && !"".equals(POINT_PIC)) {
                                            cv.put("DISPLAY_NAME", DISPLAY_NAME);
                                            cv.put("DIRECTION", DIRECTION);
                                            cv.put("POINT_NO", POINT_NO);
                                            // Rows built from a network reply carry the picture
                                            // under POINT_PIC rather than imageUrl and have no
                                            // LONGITUDE or LATITUDE, unlike rows built from the
                                            // cache.
                                            cv.put("POINT_PIC", POINT_PIC);
                                            cv.put(SORT_KEY, POINT_ENAME);
                                            list.add(cv);
                                            trafficList1.add(m);
                                        }
                                    }
                                }
                                if (list.size() > 0) {
                                    setAdapter(list);
                                }
                            }
                        } else {
                            ActivityUtil.showToast((Activity) mContext,
                                    R.string.net_error, Toast.LENGTH_SHORT);
                        }
                    }
                    break;

                // Both request-failure codes show the same network error toast.
                case 310:
                case 311:
                    ActivityUtil.showToast((Activity) mContext,
                            R.string.net_error, Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

    /**
     * 将返回的点信息缓存到数据库
     */
    private Handler dbhandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Object object = msg.obj;

            switch (what) {
                case 300:
                    Map<String,Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
                    if (null != map && null != map.get("code")) {
                        int code = (Integer) map.get("code");
                        if (code > 0) {
                            // 将查到的信息放入缓存
                            List<Map<String,Object>> l = (List<Map<String,Object>>)map.get("objlist");

                            if(l!=null &&!l.isEmpty()){
                                CacheOpt db = new CacheOpt();
                                db.deleteMonitor(mContext);

                                for (int i = 0; i < l.size(); i++) {
                                    Map<String,Object> m = l.get(i);
                                    db.updateMonitor( m, mContext);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    };


    private void setAdapter(List<ContentValues> list) {
        // A new adapter replaces any previous one; only ADD_FAVORITE is passed on, otherwise the
        // adapter keeps its default mode.
        adapter = new VideoPointListAdapter(
                mContext,list);
        if(ADD_FAVORITE == mLaunchMode){
            adapter.setLaunchMode(ADD_FAVORITE);
        }
        personList.setAdapter(adapter);
    }


    /**
     * Handles the reply to addUserFavoritesByNew; the progress dialog opened in addFavorite is
     * closed first, whatever the outcome.
     */
    private Handler addFavoriteshandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;

            switch (what) {
                case 300:
                    try {
                        Map<String,Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
                        if (null != map && null != map.get("code")) {
                            // The code is compared as text, so an Integer 1 or a String "1" both
                            // count as success.
                            String code = map.get("code").toString();
                            if ("1".equals(code)) {
                                Toast.makeText(mContext,  "收藏成功",Toast.LENGTH_SHORT).show();
                                setResult(Activity.RESULT_OK);
                                // 更新缓存
                                // 拿到用户名
                                String username = SharePreferencesSettings.getStringValue(mContext, "loginUserName");
                                CacheOpt db = new CacheOpt();

                                // Favorites are cached per user under the login name plus
                                // "FavoritesCatch"; the whole raw response is saved when no entry
                                // exists, or overwrites the existing one.
                                String results = db.getValue( username+ "FavoritesCatch", mContext);
                                if (results == null) {
                                    // 缓存中无，直接将收藏信息加入
                                    db.save(username + "FavoritesCatch", (String) object,
                                            mContext);
                                } else {
                                    db.update(username + "FavoritesCatch", (String) object,
                                            mContext);
                                }

                                // 发送广播
                                Intent pickIntent = new Intent("com.norvitia.traffic.FavoriteAdded");
                                // Broadcasts the "com.norvitia.traffic.FavoriteAdded" action so
                                // receivers registered for it learn of the new favorite.
                                sendBroadcast(pickIntent);

                                ((Activity) mContext).finish();
                            } else if ("2".equals(code)) {
                                // Code 2 means the point was already a favorite; it also returns
                                // RESULT_OK and closes. Any other code leaves the activity open
                                // with no message.
                                Toast.makeText(mContext,  "已经收藏",Toast.LENGTH_SHORT).show();
                                setResult(Activity.RESULT_OK);
                                ((Activity) mContext).finish();
                            }
                        }
                    } catch (Exception e) {
                        // A failure while parsing or casting the reply is only printed; no toast
                        // is shown and the activity stays open.
                        e.printStackTrace();
                    }
                    break;

                case 310:
                case 311:
                    Toast.makeText(mContext, R.string.net_error,Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    /**
     * Looks up POINT_NO by list position in trafficList1, so position must be a valid row index.
     * The saved login name and password are sent with type "1".
     */
    public void addFavorite(int position) {
        Log.d(TAG, "---收藏position---" + position);
        selected.put(position, true);
        String  POINT_NO = (String)trafficList1.get(position).get("POINT_NO");
        String username = SharePreferencesSettings.getStringValue(
                mContext, "loginUserName");
        String password = SharePreferencesSettings.getStringValue(mContext,
                "loginPWD");
        FavoriteRequest request = new FavoriteRequest();
        String type = "1";

        // 加入收藏点
        request.addUserFavoritesByNew(POINT_NO, username,
                password, type, addFavoriteshandler);
        // Shown after the request is started; addFavoriteshandler closes it when any reply message
        // arrives.
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);

    }
}
