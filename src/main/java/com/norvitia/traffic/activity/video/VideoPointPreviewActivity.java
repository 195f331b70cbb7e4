/*
 * Shows a list of traffic points, each a map that may carry a picture and a congestion level, in
 * one of three launch modes read from the starting intent: favorites (1), search results (2) or
 * the default pushed jam roads (0). onCreate picks the title and a simple or detailed display
 * style, then init builds the views, loads data, wraps addedData in a new adapter and attaches
 * listeners. Search data comes from the intent extras at once, while favorites and jam roads are
 * requested from the server and arrive in the Handler fields, which refill addedData and refresh
 * the list. For jam roads and search results a voice announcement is also started. addedData is
 * the state every path shares, so code that replaces the list object must also rebuild the adapter
 * and the row-click listener. Receivers registered in onCreate are unregistered in onDestroy under
 * the same conditions.
 */
package com.norvitia.traffic.activity.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.Main;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.bindcar.BindCarsActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.favorite.FavoriteManager;
import com.norvitia.traffic.service.request.MyTrafficRequest;
import com.norvitia.traffic.service.request.StoreRequest;
import com.norvitia.traffic.services.VoiceService;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.ApplicationUtil;
import com.norvitia.traffic.util.NetWorkUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.SortByDistance;
import com.norvitia.traffic.util.TrafficInfoUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class VideoPointPreviewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Log tag for the messages this activity writes.
     */
    private String TAG = VideoPointPreviewActivity.class.getSimpleName();

    /**
     * Broadcast that makes the favorites screen fetch its list again; it is listened for only when
     * mLaunchMode is FAVORITE_POINT.
     */
    public static final String ACTION_FAVORITE_ADDED = "com.norvitia.traffic.FavoriteAdded";
    /**
     * These two actions share mBindUnbindCarReceiver, which only calls configureCustomizeMode.
     */
    public static final String ACTION_BIND_CAR_SUCCESS = "com.norvitia.traffic.bindCarSuccess";
    public static final String ACTION_UNBIND_CAR_SUCCESS = "com.norvitia.traffic.unBindCarSuccess";

    /**
     * Launch modes, read from the "com.norvitia.traffic.videopreviewmode" extra; a missing extra
     * gives 0, so JAM_ROAD_POINT is the default screen.
     */
    public static final int FAVORITE_POINT = 1;
    public static final int JAM_ROAD_POINT = 0;
    public static final int Search_POINT = 2;

    /**
     * Request code for the favorite picker started from onClick; onActivityResult refetches
     * favorites only for this code together with RESULT_OK.
     */
    private static final int PICK_FAVORITE_POINT = 0;
    // 从后台请求数据的模式，全部拥堵路段、个性化定制。
    private static final int DATA_ALL_JAM_ROAD = 0,
            DATA_PERSONALIZE = 1;

    /**
     * Set to this in onCreate, which is why the network-error toast can cast it to Activity.
     */
    private Context mContext;

    /**
     * Replaced by a new instance on every setAdapter call; each instance wraps whatever list
     * addedData referenced at that moment.
     */
    private VideoPointPreviewAdapter adapter;
    private FavoriteManager favoriteManager = new FavoriteManager();
    private ListView listView;
    private LinearLayout layout;
    private Button btn_back;
    /**
     * Reused by onClick for each navigation it starts.
     */
    Intent mIntent = null;

    /**
     * One of JAM_ROAD_POINT, FAVORITE_POINT or Search_POINT; fixed after onCreate and read by many
     * methods to choose their branch.
     */
    private int mLaunchMode;
    /**
     * 0 means detailed and 1 simple. It is passed to the adapter and re-evaluated by
     * mFlowModeReceiver, and only the detailed style lets the jam-road handler drop rows that lack
     * both picture and congestion level.
     */
    private int mDisplayStyle;
    /**
     * Holds the "com.norvitia.traffic.searchBy" extra and may be null when the extra is absent;
     * then each equals check below fails and the generic title and phrases are used.
     */
    private String searchBy = "";

    /**
     * Chosen from the title popup; getJamRoadPoints sends personalized requests through
     * getMyTraffic and all others with mode "A".
     */
    private int mDataMode = DATA_ALL_JAM_ROAD;

    // 二级界面listview
    private ListView listView_sub = null;

    // 定制按钮
    private Button btn_customize = null;

    // 标题栏
    private TextView top_title = null;
    /**
     * Arrow next to the title, switched by flipImgTriangel.
     */
    private ImageView img_triangle = null;
    // 标题栏 下拉页面
    private boolean is_triangle_down = true;
    /**
     * Set to null after a row is picked, so each showPopupWindow call builds a fresh window.
     */
    private PopupWindow popupWindow;

    // 收藏按钮
    private Button top_favorite = null;
    // 刷新按钮
    private Button refresh = null;
    private Button sharebtn;

    /**
     * Popup rows; index 0 selects DATA_ALL_JAM_ROAD and index 1 DATA_PERSONALIZE, so this order
     * must match the branch in showPopupWindow.
     */
    private String[] title = new String[]{"缓行路段", "我的路况"};

    /**
     * Backing list of row maps. The search and jam-road paths replace this reference, while the
     * favorites and delete paths change the same list in place and only notify the adapter.
     */
    private List<Map<String, Object>> addedData = new ArrayList<Map<String, Object>>();

    // 等待服务器确认删除的收藏
    private Map<String, Object> pendingDeleteFavorite = null;

    /**
     * Can be null, so each voice call below checks it first.
     */
    private VoiceService voiceInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // getInstance may give null, hence the null checks here and in the later voice calls.
        voiceInstance = VoiceService.getInstance();
        // 点击路况推送_我的收藏时都首先停止语音播放
        if (voiceInstance != null) {
            voiceInstance.stopPlayBack();
            Log.d(TAG, "voiceInstance.stopPlayBack");
        }
        Intent startIntent = this.getIntent();
        // A missing extra gives 0, which is JAM_ROAD_POINT.
        mLaunchMode = startIntent.getIntExtra(
                "com.norvitia.traffic.videopreviewmode", 0);

        searchBy = startIntent.getStringExtra("com.norvitia.traffic.searchBy");
        // activityTitle is chosen before init because initview shows it in search mode; for search
        // it follows searchBy, and a "VR" search shows the text from
        // "com.norvitia.traffic.searchText" unless that is empty.
        if (FAVORITE_POINT == mLaunchMode) {
            activityTitle = getString(R.string.title_myfavorite);
        } else if (Search_POINT == mLaunchMode) {
            if ("MyLocation".equals(searchBy)) {
                activityTitle = "我的周边";
            } else if ("PickLocation".equals(searchBy)) {
                activityTitle = "所选地点附近";
            } else if ("VR".equals(searchBy)) {
                String text = startIntent
                        .getStringExtra("com.norvitia.traffic.searchText");
                if (!Util.isStringEmpty(text)) {
                    activityTitle = text;
                } else {
                    activityTitle = getString(R.string.title_searchResult);
                }
            } else {
                activityTitle = getString(R.string.title_searchResult);
            }
        } else {
            activityTitle = getString(R.string.title_trafficpush);
        }

        // 处于省流量模式，或者使用了低速网络，显示简单界面(1)，否则显示详细界面(0)
        if (ApplicationUtil.isDataSavingModeEnabled(mContext)
                || NetWorkUtil.isLowSpeedNetwork(mContext)) {
            mDisplayStyle = 1;
        } else {
            mDisplayStyle = 0;
        }
        // Must come after mLaunchMode and mDisplayStyle are set, since the views, the data request
        // and the adapter all read them.
        init();
        if (FAVORITE_POINT == mLaunchMode) {
            // Registered only in favorite mode; onDestroy unregisters under the same test, and the
            // two must stay paired because unregistering a receiver that was never registered
            // throws.
            IntentFilter filter = new IntentFilter(ACTION_FAVORITE_ADDED);
            registerReceiver(mAddFavoriteReceiver, filter);
            LoginManager loginManager = new LoginManager(mContext);
            String userName = loginManager.getLoginEmail();
            // The login notice appears only when no login email is stored and the user has not
            // chosen "don't remind"; the preference defaults to true.
            if (Util.isStringEmpty(userName)) {
                if (SharePreferencesSettings.getBooleanValue(mContext,
                        "showFavoriteLoginNotice", true)) {
                    new AlertDialog.Builder(mContext)
                            .setTitle("提示")
                            .setMessage(R.string.needLogin_addFavorite)
                            .setPositiveButton(
                                    "不再提醒",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Storing false suppresses the notice on later visits;
                                            // the toast then tells the user they can register and
                                            // log in later under More, Member center.
                                            SharePreferencesSettings
                                                    .setBooleanValue(
                                                            mContext,
                                                            "showFavoriteLoginNotice",
                                                            false);
                                            Toast mToast = Toast
                                                    .makeText(
                                                            mContext,
                                                            "",
                                                            Toast.LENGTH_SHORT);
                                            mToast.setText("您稍后可以在 更多->会员中心 里注册登陆");
                                            mToast.show();
                                        }
                                    })
                            .setNegativeButton("现在登陆",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent();
                                            intent.setClass(
                                                    VideoPointPreviewActivity.this.mContext,
                                                    LoginActivity.class);
                                            intent.putExtra(
                                                    "com.norvitia.traffic.actionAfterLogin",
                                                    1);
                                            startActivity(intent);
                                        }
                                    }).show();
                }
            }
        }
        // Registered in every mode, matching the unconditional unregister in onDestroy.
        IntentFilter flowModefilter = new IntentFilter(
                "com.norvitia.traffic.flowmode");
        registerReceiver(mFlowModeReceiver, flowModefilter);
        // One filter carries both car actions so a single receiver handles them.
        IntentFilter bindCarfilter = new IntentFilter();
        bindCarfilter.addAction(ACTION_BIND_CAR_SUCCESS);
        bindCarfilter.addAction(ACTION_UNBIND_CAR_SUCCESS);
        registerReceiver(mBindUnbindCarReceiver, bindCarfilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause bracket the visible period of this page for the statistics service.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    /**
     * Order matters: getData runs before setAdapter and setListener so that in search mode, where
     * getData replaces addedData with the filtered intent list, the adapter and click listener
     * wrap that list. mFlowModeReceiver calls this again, which re-inflates the layout and reloads
     * everything.
     */
    private void init() {
        initview();
        getData();
        setAdapter();
        setListener();
    }

    private void initview() {
        // The same layout is inflated in every mode; the code below only shows or hides its parts.
        setLayoutView();
        Log.d(TAG, "---onCreate addData size is" + addedData.size());
        // Mode 0 is JAM_ROAD_POINT; the hint starts visible for jam roads and favorites, and the
        // response handlers later change its text or hide it.
        if (mLaunchMode == 0) {
            TextView hint = (TextView) findViewById(R.id.hint);
            hint.setVisibility(View.VISIBLE);
        }
        if (FAVORITE_POINT == mLaunchMode) {
            TextView hint = (TextView) findViewById(R.id.hint);
            hint.setVisibility(View.VISIBLE);
        }
        listView_sub = (ListView) findViewById(R.id.listview_sub);
        top_title = (TextView) findViewById(R.id.top_title);
        img_triangle = (ImageView) findViewById(R.id.img_triangle);
        btn_customize = (Button) findViewById(R.id.btn_customize);

        // Per mode only top_favorite, or refresh and possibly btn_back, are looked up, which is
        // why setListener null-checks them.
        if (FAVORITE_POINT == mLaunchMode) {
            top_favorite = (Button) findViewById(R.id.btnFavorite);
            top_favorite.setVisibility(View.VISIBLE);
            top_title.setText("我的收藏");
            top_title.setClickable(false);
        } else {
            if (Search_POINT == mLaunchMode) {
                refresh = (Button) findViewById(R.id.refreshBtn);
                refresh.setVisibility(View.INVISIBLE);
                top_title.setText(activityTitle);
                btn_back = (Button) findViewById(R.id.btn_back);
                btn_back.setVisibility(View.VISIBLE);
            } else {
                refresh = (Button) findViewById(R.id.refreshBtn);
                refresh.setVisibility(View.VISIBLE);
                top_title.setText("路况推送");
            }
        }
    }

    private void configureCustomizeMode() {
    }

    private void setListener() {
        // Long-press deletion is offered only on the favorites list.
        if (FAVORITE_POINT == mLaunchMode) {
            listView_sub
                    .setOnItemLongClickListener(gridViewItemLongClickListener);
        }
        if (top_favorite != null) {
            top_favorite.setOnClickListener(this);
        }
        if (refresh != null) {
            refresh.setOnClickListener(this);
        }
        if (btn_customize != null) {
            btn_customize.setOnClickListener(this);
        }
        if (btn_back != null) {
            btn_back.setOnClickListener(this);
        }
        // The listener keeps the list object passed here, so it must be recreated whenever
        // addedData is reassigned, as the jam-road handler does.
        listView_sub.setOnItemClickListener(new ListViewOnItemClickListener(
                VideoPointPreviewActivity.this, addedData));
    }

    private void setLayoutView() {
        Log.d(TAG, "setLayoutView mLaunchMode = " + mLaunchMode
                + "; mDisplayStyle = " + mDisplayStyle);
        setContentView(R.layout.myfavorite_activity);
    }

    private void setAdapter() {
        // The adapter also gets listView_sub, and the launch mode and display style are set on it
        // before the list view receives it.
        adapter = new VideoPointPreviewAdapter(mContext, addedData, listView_sub);
        adapter.setLaunchMode(mLaunchMode);
        adapter.setDisplayStyle(mDisplayStyle);
        listView_sub.setAdapter(adapter);
    }

    private BroadcastReceiver mAddFavoriteReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (FAVORITE_POINT == mLaunchMode) {
                // getData clears addedData and starts a new request; setAdapter then binds an
                // adapter to the now-empty list, which getFavoriteshandler refills in place and
                // notifies.
                getData();
                Log.d(TAG,
                        "---mAddFavoriteReceiver addData size is"
                                + addedData.size());
                setAdapter();
            }
        }
    };

    private BroadcastReceiver mFlowModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 若当前网络为低速或者开启了省流量模式，则显示简单的界面
            if (ApplicationUtil.isDataSavingModeEnabled(context)
                    || NetWorkUtil.isLowSpeedNetwork(context)) {
                // Only a real change of style rebuilds the screen; a broadcast that leaves the
                // style as it was does nothing, since init would re-inflate, re-request and
                // recreate the adapter.
                if (mDisplayStyle == 0) {
                    mDisplayStyle = 1;
                    Log.d(TAG, "DisplayMode changed to " + mDisplayStyle);
                    init();
                }
                // 否则为详细模式
            } else {
                if (1 == mDisplayStyle) {
                    mDisplayStyle = 0;
                    Log.d(TAG, "DisplayMode changed to " + mDisplayStyle);
                    init();
                }
            }
        }

    };

    // 绑定、定制车辆后的广播
    private BroadcastReceiver mBindUnbindCarReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            configureCustomizeMode();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "---onDestroy called---");
        if (adapter != null) {
            // Only the adapter currently held is passed to Destory.
            adapter.Destory();
        }
        // Matches the conditional registration in onCreate.
        if (FAVORITE_POINT == mLaunchMode) {
            unregisterReceiver(mAddFavoriteReceiver);
        }
        unregisterReceiver(mFlowModeReceiver);
        unregisterReceiver(mBindUnbindCarReceiver);
    }

    private void getData() {
        // Cleared in place, so an adapter already wrapping this list shows no rows until the
        // response arrives.
        if (addedData != null && !addedData.isEmpty()) {
            addedData.clear();
        }
        if (FAVORITE_POINT == mLaunchMode) {
            // Credentials come from shared preferences; the result arrives in getFavoriteshandler,
            // which also closes the dialog opened below.
            String username = SharePreferencesSettings.getStringValue(mContext,
                    "loginUserName");
            String password = SharePreferencesSettings.getStringValue(mContext,
                    "loginPWD");
            favoriteManager.getMyFavorite(username, password,
                    getFavoriteshandler);
            showNetDialog(R.string.tips_str, R.string.net_work_request_str);

        } else if (Search_POINT == mLaunchMode) {
            // 重新初始化播放器，以便播报搜索结果
            if (voiceInstance != null) {
                voiceInstance.initPlayer();
            }
            Bundle bundle = this.getIntent().getExtras();
            if (null != bundle) {
                // Replaces the list reference with the "allList" extra; because setAdapter runs
                // after getData in init, the adapter wraps this list.
                addedData = (List<Map<String, Object>>) bundle
                        .getSerializable("allList");
                // 删除无关的没有路况的数据
                int count = addedData.size();
                String picture;
                String conglevel;
                // j indexes the list while i only counts iterations, so a removal leaves j in
                // place for the next row to slide into. With rows A (no PIC or CONG_LEVEL), B
                // (PIC) and C (neither): i=0 removes A, i=1 keeps B and moves j to 1, i=2 removes
                // C, leaving [B].
                int j = 0;
                for (int i = 0; i < count; i++) {
                    Map<String, Object> m = addedData.get(j);
                    picture = "";
                    conglevel = "";
                    // This path reads the key "PIC" in upper case, while the jam-road handler
                    // reads "pic".
                    if (m.get("PIC") != null) {
                        picture = m.get("PIC").toString();
                    }
                    if (m.get("CONG_LEVEL") != null) {
                        conglevel = m.get("CONG_LEVEL").toString();
                    }
                    if (Util.isStringEmpty(picture)
                            && Util.isStringEmpty(conglevel)) {
                        addedData.remove(j);
                    } else {
                        j++;
                    }
                }
                // "point" holds comma-separated numbers; the first two parts become the reference
                // point for SortByDistance, whose result replaces addedData.
                if (bundle.containsKey("point")) {
                    String point = bundle.getString("point");
                    double[] pointA = {
                            Double.parseDouble(point.split(",")[0]),
                            Double.parseDouble(point.split(",")[1])
                    };
                    SortByDistance sort = new SortByDistance();
                    addedData = sort.SortByDistance(
                            (ArrayList<Map<String, Object>>) addedData, pointA);
                }
                // The announcement follows the filter and sort, so it describes the list that is
                // shown.
                voiceSpeak();
            }
        } else {
            // Outside the favorites and search modes the jam roads are requested here.
            // getJamRoadPointsHandler fills the list and makes the announcement.
            configureCustomizeMode();
            // getJamRoadPoints chooses the request from mDataMode; getJamRoadPointsHandler later
            // replaces addedData and rebuilds the adapter.
            getJamRoadPoints();
        }
    }

    /**
     * 语音提示
     */
    private void voiceSpeak() {
        // The fallback phrase depends on searchBy: traffic is good nearby, near the chosen place,
        // on this road segment, or in general. parseVoiceText builds the spoken text from the list
        // with that phrase as its default, and startBackgroudPlayBack plays it.
        if (voiceInstance != null) {
            String trafficInfo;
            String defaultString;
            if ("MyLocation".equals(searchBy)) {
                defaultString = "周边路况良好";
            } else if ("PickLocation".equals(searchBy)) {
                defaultString = "所选地点附近路况良好";
            } else if ("VR".equals(searchBy)) {
                defaultString = "该路段当前路况良好";
            } else {
                defaultString = "当前路况良好";
            }

            trafficInfo = TrafficInfoUtil.parseVoiceText(mContext, addedData,
                    defaultString);
            voiceInstance.startBackgroudPlayBack(mContext, trafficInfo);
        }
    }

    // 从收藏选择界面返回后刷新数据
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "---onActivityResult resultCode is ---" + resultCode);
        // Cancelled picks and other request codes leave the list untouched; otherwise getData
        // refetches and setAdapter binds the emptied list until getFavoriteshandler fills it.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_FAVORITE_POINT:
                    getData();
                    Log.d(TAG,
                            "---onActivityResult addData size is"
                                    + addedData.size());
                    setAdapter();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 长按选择删除收藏
     */
    private AdapterView.OnItemLongClickListener gridViewItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View arg1,
                                       final int position, long arg3) {
            if (addedData != null) {
                // position indexes addedData directly, which holds because the adapter wraps the
                // same list.
                final Map<String, Object> map = addedData.get(position);
                if (map != null) {
                    String message = "将会删除此收藏";
                    // The display name is added to the message on a new line when it is not empty.
                    String DISPLAY_NAME = (String) map.get("DISPLAY_NAME");
                    if (!Util.isStringEmpty(DISPLAY_NAME)) {
                        message += ":\n" + DISPLAY_NAME;
                    }
                    new AlertDialog.Builder(mContext)
                            .setTitle("要删除收藏吗？")
                            .setMessage(message)
                            .setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // The favorite id is read here. The value must be
                                            // an Integer, or this cast throws.
                                            String fid = ((Integer) ((Map<String, Object>) addedData
                                                    .get(position))
                                                    .get("userFavoritesId"))
                                                    .toString();
                                            // The row is removed from the list only after the
                                            // server confirms the delete, in
                                            // deleteFavoriteHandler.
                                            pendingDeleteFavorite = addedData.get(position);
                                            String username = SharePreferencesSettings
                                                    .getStringValue(
                                                            mContext,
                                                            "loginUserName");
                                            String password = SharePreferencesSettings
                                                    .getStringValue(
                                                            mContext,
                                                            "loginPWD");
                                            favoriteManager.deleteFavorite(
                                                    username, password, fid,
                                                    deleteFavoriteHandler);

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

            // Returning true consumes the long press, so the item click listener does not also
            // fire for it.
            return true;
        }
    };

    /**
     * 拥堵路段数据请求的返回处理
     */
    private Handler getJamRoadPointsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closed for every message, success or error, since both request paths in
            // getJamRoadPoints open it.
            closeNetDialog();
            Map<String, Object> map = null;
            TextView hint = (TextView) findViewById(R.id.hint);
            int what = msg.what;
            Object object = msg.obj;
            // 300 carries the response string; 310 and 311 are network failures that only show a
            // toast.
            switch (what) {
                case 300:
                    map = ResponsePaseUtil.getInstance().parseResponse(
                            (String) object);
                    if (map != null && map.get("code") != null) {
                        // code is cast to Integer here, whereas the favorite handlers compare its
                        // string form.
                        int code = (Integer) map.get("code");
                        if (code == 1) {
                            String sessionUserName = null;
                            String sessionEmail = null;
                            String sessionUserID = null;
                            // When the response includes "obj", its username, email and userid go
                            // into the Main application session, which is marked logged in;
                            // getMyTraffic reads that flag to send later personalized requests as
                            // pointdetail mode "B".
                            Map<String, Object> infoMap = (Map<String, Object>) map
                                    .get("obj");
                            if (infoMap != null) {
                                sessionUserName = infoMap.get("username")
                                        .toString();
                                sessionEmail = infoMap.get("email").toString();
                                sessionUserID = infoMap.get("userid").toString();
                                ArrayList<Map<String, Object>> carArrayList = (ArrayList<Map<String, Object>>) infoMap
                                        .get("usercars");
                                for (int i = 0; i < carArrayList.size(); i++) {
                                    Map<String, Object> carInfoMap = carArrayList
                                            .get(i);
                                    carInfoMap.get("iclicense").toString();
                                    carInfoMap.get("vehid").toString();
                                }
                                Main trafficApplacation = (Main) getApplication();
                                trafficApplacation
                                        .setSession_username(sessionUserName);
                                trafficApplacation.setSession_email(sessionEmail);
                                trafficApplacation.setSession_userid(sessionUserID);
                                trafficApplacation.setSession_islogin(true);
                            }
                            if (addedData != null && !addedData.isEmpty()) {
                                addedData.clear();
                            }

                            // The list reference is replaced by "objlist", so the adapter and
                            // click listener are rebuilt at the end of this branch.
                            addedData = (List<Map<String, Object>>) map
                                    .get("objlist");

                            int count = addedData.size();
                            // The empty-road hint is decided from the count before the filtering
                            // step below.
                            if (count == 0) {
                                hint.setText(R.string.notjam);
                                hint.setVisibility(View.VISIBLE);
                            } else {
                                hint.setVisibility(View.INVISIBLE);
                            }
                            Log.d(TAG, "---handler addedData size is---" + count);

                            // 语音播报：二级路况搜索界面，首页进入的路况推送界面
                            if (Search_POINT == mLaunchMode
                                    || mLaunchMode == JAM_ROAD_POINT) {
                                // Jam-road mode speaks parseVoiceText output with a generic
                                // good-traffic default. Search mode uses parseRoadNameByTraffic
                                // and appends "traffic is slow, a detour is advised" when it
                                // returns road names, else falls back to the good-traffic phrase
                                // for searchBy. This runs before filtering and sorting.
                                String trafficInfo = "";
                                if (mLaunchMode == JAM_ROAD_POINT) {
                                    trafficInfo = TrafficInfoUtil
                                            .parseVoiceText(mContext,
                                                    addedData, "当前路况良好");
                                } else if (Search_POINT == mLaunchMode) {
                                    trafficInfo = TrafficInfoUtil
                                            .parseRoadNameByTraffic(mContext,
                                                    addedData);
                                    if (Util.isStringEmpty(trafficInfo)) {
                                        if ("MyLocation".equals(searchBy)) {
                                            trafficInfo = "周边路况良好";
                                        } else if ("PickLocation"
                                                .equals(searchBy)) {
                                            trafficInfo = "所选地点附近路况良好";
                                        } else if ("VR".equals(searchBy)) {
                                            trafficInfo = "该路段当前路况良好";
                                        } else {
                                            trafficInfo = "当前路况良好";
                                        }
                                    } else {
                                        trafficInfo += "行车缓慢建议绕行";
                                    }
                                }

                                if (voiceInstance != null) {
                                    voiceInstance.startBackgroudPlayBack(
                                            mContext, trafficInfo);
                                }
                            }

                            // Filtering runs only in detailed style, outside favorites, and when
                            // the top-level response has a non-empty POINT_NO; it uses the same
                            // i/j removal walk as getData over the pre-filter count.
                            if (mDisplayStyle == 0
                                    && FAVORITE_POINT != mLaunchMode
                                    && !Util.isStringEmpty((String) map
                                    .get("POINT_NO"))) {
                                int j = 0;
                                for (int i = 0; i < count; i++) {
                                    Map<String, Object> m = addedData.get(j);
                                    String picture = "";
                                    String conglevel = "";
                                    // This path reads "pic" in lower case.
                                    if (m.get("pic") != null) {
                                        picture = m.get("pic").toString();
                                    }
                                    if (m.get("CONG_LEVEL") != null) {
                                        conglevel = m.get("CONG_LEVEL")
                                                .toString();
                                    }
                                    if (Util.isStringEmpty(picture)
                                            && Util.isStringEmpty(conglevel)) {
                                        String point_no = "";
                                        if (m.get("POINT_NO") != null) {
                                            point_no = (String) m
                                                    .get("POINT_NO");
                                        }
                                        addedData.remove(j);
                                        Log.d(TAG, "---remove " + j
                                                + "; point_no = " + point_no);
                                    } else {
                                        j++;
                                    }
                                }
                            }
                            // 根据当前位置重新排序
                            if (Variable.latitude != 0 && Variable.longitude != 0) {
                                // A latitude or longitude of exactly 0 is taken as no known
                                // position, and the server order is kept.
                                double[] pointA = {
                                        Variable.latitude, Variable.longitude
                                };
                                SortByDistance sort = new SortByDistance();
                                addedData = sort.SortByDistance(
                                        (ArrayList<Map<String, Object>>) addedData, pointA);
                            }
                            setAdapter();
                            // Row clicks must index the new list too.
                            listView_sub.setOnItemClickListener(new ListViewOnItemClickListener(
                                    VideoPointPreviewActivity.this, addedData));
                        } else {
                            Log.w(TAG, "---code = 0; map is---" + map);
                        }
                    }
                    break;
                case 310:
                case 311:
                    ActivityUtil.showToast((Activity) mContext,
                            R.string.net_error, Toast.LENGTH_SHORT);
                    break;

            }
        }

    };

    private Handler getFavoriteshandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Closes the dialog opened by getData.
            closeNetDialog();
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {

                case 300:
                    Map<String, Object> map;
                    try {
                        map = ResponsePaseUtil.getInstance().parseResponse(
                                (String) object);
                        if (map != null && map.get("code") != null) {
                            // Comparing the string form accepts code as the number 1 or the text
                            // "1".
                            String code = map.get("code").toString();
                            if ("1".equals(code)) {
                                ObjectMapper mapper = new ObjectMapper();
                                Map<String, Object> m = mapper.readValue(
                                        (String) object, Map.class);
                                // The items replace the content of the same list object the
                                // adapter was built with, so notifying the adapter is enough and
                                // no new adapter is needed; two fetches in flight (the added
                                // broadcast and the picker's result) do not list a row twice. The
                                // raw response is parsed twice: once for the code and again with
                                // Jackson for "objlist".
                                addedData.clear();
                                addedData.addAll((List<Map<String, Object>>) m
                                        .get("objlist"));
                                // point_no collects each row's POINT_NO for the log only; rows 12
                                // and 34 give "12,34,".
                                String point_no = "";
                                TextView hint = (TextView) findViewById(R.id.hint);
                                if (addedData.isEmpty()) {
                                    hint.setText(R.string.please_addFavorite);
                                    hint.setVisibility(View.VISIBLE);
                                } else {
                                    hint.setVisibility(View.INVISIBLE);
                                    for (int i = 0; i < addedData.size(); i++) {
                                        Map<String, Object> tempMap = new HashMap<String, Object>();
                                        tempMap = addedData.get(i);
                                        point_no += tempMap.get("POINT_NO")
                                                .toString() + ",";
                                    }
                                    Log.d(TAG, "---pointID is " + point_no);
                                    adapter.notifyDataSetChanged();
                                }

                            }

                        }
                    } catch (Exception e) {
                        // Any failure is only printed; since the clear follows readValue, a
                        // response that fails to parse leaves the previous rows in place.
                        e.printStackTrace();
                    }

                    break;
                case 310:
                case 311:
                    // Network errors are only logged here; no toast is shown.
                    Log.e(TAG, "-- Login Failed! NETWORK_ERROR --");
                    break;
            }
        }

    };

    private Handler deleteFavoriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            Object object = msg.obj;
            switch (what) {

                case 300:
                    Map<String, Object> map;
                    try {
                        map = ResponsePaseUtil.getInstance().parseResponse(
                                (String) object);
                        if (map != null && map.get("code") != null) {
                            String code = map.get("code").toString();
                            // On success the raw delete response is stored in the per-user
                            // "FavoritesCatch" cache entry, created with save when absent and
                            // overwritten with update otherwise.
                            if ("1".equals(code)) {
                                Toast.makeText(mContext, "删除成功",
                                        Toast.LENGTH_SHORT).show();
                                String username = SharePreferencesSettings
                                        .getStringValue(mContext,
                                                "loginUserName");
                                CacheOpt db = new CacheOpt();
                                String getStr = db.getValue(username
                                        + "FavoritesCatch", mContext);
                                if (null == getStr) {
                                    db.save(username + "FavoritesCatch",
                                            (String) object, mContext);
                                } else {
                                    db.update(username + "FavoritesCatch",
                                            (String) object, mContext);
                                }
                                // List.remove(Object) matches by equals, which for maps compares
                                // entries, so the first row equal to the pending one is removed;
                                // clearing the slot afterwards keeps a later response from
                                // removing a row.
                                if (pendingDeleteFavorite != null) {
                                    addedData.remove(pendingDeleteFavorite);
                                    pendingDeleteFavorite = null;
                                }
                                // The hint returns once the last favorite is gone.
                                if (addedData.isEmpty()) {
                                    TextView hint = (TextView) findViewById(R.id.hint);
                                    hint.setText(R.string.please_addFavorite);
                                    hint.setVisibility(View.VISIBLE);
                                }
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 310:
                case 311:
                    // A network failure leaves the row and pendingDeleteFavorite as they were.
                    Toast.makeText(mContext, R.string.net_error,
                            Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };

    /**
     * Writes a successful response to the same per-user cache key that deleteFavoriteHandler uses;
     * other message codes do nothing.
     */
    private Handler getFavoritesCatchhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Object object = msg.obj;
            System.out.println("objectobjectobject=======" + object);
            switch (what) {

                case 300:
                    CacheOpt db = new CacheOpt();
                    String username = SharePreferencesSettings.getStringValue(
                            mContext, "loginUserName");
                    String getStr = db.getValue(username + "FavoritesCatch",
                            mContext);
                    if (null == getStr) {
                        db.save(username + "FavoritesCatch", (String) object,
                                mContext);
                    } else {
                        db.update(username + "FavoritesCatch", (String) object,
                                mContext);

                    }

                    break;

            }
        }

    };

    @Override
    public void onClick(View v) {
        // Login is judged by whether getLoginEmail returns a non-empty value.
        LoginManager mHelper = new LoginManager(mContext);
        // The favorite button leads to login when no one is logged in, otherwise to
        // VideoPointListActivity in mode 1, whose result onActivityResult handles.
        if (v.getId() == R.id.btnFavorite) {
            mIntent = new Intent();
            String userName = mHelper.getLoginEmail();
            if (Util.isStringEmpty(userName)) {
                mIntent.setClass(mContext, LoginActivity.class);
                mIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 1);
                startActivity(mIntent);
            } else {
                mIntent.setClass(mContext, VideoPointListActivity.class);
                mIntent.putExtra(VideoPointListActivity.LAUNCH_MODE_KEY, 1);
                startActivityForResult(mIntent, PICK_FAVORITE_POINT);
            }
        } else if (v.getId() == R.id.refreshBtn) {
            // Refresh follows mDataMode, so after the personalized row is picked it requests
            // personal traffic again.
            getJamRoadPoints();
        } else if (v.getId() == R.id.btn_customize) {
            // Customize sends the user to login without the actionAfterLogin extra, or to
            // BindCarsActivity when logged in.
            mIntent = new Intent();
            String userName = mHelper.getLoginEmail();
            if (Util.isStringEmpty(userName)) {
                mIntent.setClass(mContext, LoginActivity.class);
                startActivity(mIntent);
            } else {
                mIntent.setClass(mContext, BindCarsActivity.class);
                startActivity(mIntent);
            }
        } else if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    /**
     * x and y offset the popup from the top-left of the window holding the video_xml view; it is
     * half the display width and 180 pixels high.
     */
    public void showPopupWindow(final int x, final int y) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        layout = (LinearLayout) inflater.inflate(R.layout.menu_dialog, null);

        listView = (ListView) layout.findViewById(R.id.lv_dialog);
        listView.setAdapter(new ArrayAdapter<String>(mContext,
                R.layout.menu_diglog_text, R.id.tv_text, title));
        popupWindow = new PopupWindow(mContext);
        // A background is set alongside outside-touchable and focusable so the popup can close on
        // a touch outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setWidth(getWindowManager().getDefaultDisplay().getWidth() / 2);
        popupWindow.setHeight(180);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setContentView(layout);
        popupWindow.showAtLocation((View) findViewById(R.id.video_xml),
                Gravity.LEFT | Gravity.TOP, x, y);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                top_title.setText(title[arg2]);
                popupWindow.dismiss();
                // flipImgTriangel must run before popupWindow becomes null: it sees a dismissed,
                // non-null window and shows the down arrow. dismiss has already run onDismiss,
                // which flipped once, so is_triangle_down toggles twice per pick.
                flipImgTriangel();
                popupWindow = null;
                // 缓行路段，并且展示
                if (arg2 == 1) {
                    mDataMode = DATA_PERSONALIZE;
                } else if (arg2 == 0) {
                    mDataMode = DATA_ALL_JAM_ROAD;
                }
                // The chosen mode takes effect at once with a fresh request.
                getJamRoadPoints();
            }
        });

        // Dismissal by an outside touch also resets the arrow.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                flipImgTriangel();
            }
        });
    }

    /**
     * 翻转三角按钮
     */
    private void flipImgTriangel() {
        // The down arrow shows only for an existing window that is no longer showing; a showing
        // window or null gives the up arrow. is_triangle_down is inverted on every call, whichever
        // image is chosen.
        if (popupWindow != null && (!popupWindow.isShowing())) {
            img_triangle.setImageResource(R.drawable.triangle_down);
        } else {
            img_triangle.setImageResource(R.drawable.triangle_up);
        }
        is_triangle_down = !is_triangle_down;
    }

    /**
     * 按当前数据模式请求路况
     */
    private void getJamRoadPoints() {
        // 停止原有的语音播放
        if (voiceInstance != null) {
            voiceInstance.initPlayer();
        }
        // Personalized mode goes through getMyTraffic; every other mode asks pointdetail with mode
        // "A".
        if (DATA_PERSONALIZE == mDataMode) {
            getMyTraffic();
        } else {
            getJamRoadPoints("A");
        }
    }

    /**
     * 进入路况推送界面后，提交请求(默认或点击)获取拥堵路段
     */
    private void getJamRoadPoints(String mode) {
        // Both modes share getJamRoadPointsHandler, which closes the dialog shown here.
        Log.d(TAG, "getJamRoadPoints mode" + mode);
        StoreRequest storeRequest = new StoreRequest();
        storeRequest.pointdetail(mode, getJamRoadPointsHandler);
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
    }

    private void getMyTraffic() {
        LoginManager loginHelper = new LoginManager(mContext);
        String loginUserEmail = loginHelper.getLoginEmail();
        Main trafficApplacation = (Main) getApplication();
        // Until the session is marked logged in, the stored email and password go to
        // MyTrafficRequest; a successful reply carrying "obj" sets the flag in
        // getJamRoadPointsHandler, so later calls use pointdetail mode "B".
        boolean isLogined = trafficApplacation.getSession_islogin();
        if (!isLogined) {
            MyTrafficRequest myTrafficRequest = new MyTrafficRequest();
            myTrafficRequest.myTraffic(loginUserEmail,
                    loginHelper.getloginPWD(), getJamRoadPointsHandler);
            showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        } else {
            getJamRoadPoints("B");
        }
        // The statistics event is sent in both branches, labelled with the login email.
        StatService.onEvent(mContext, "GetMyTraffic", loginUserEmail);
    }

}
