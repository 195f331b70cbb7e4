/*
 * Builds the car-care screen, which shows a grid of five menu tiles and an oil price panel filled
 * from a remote query. onCreate sets mContext, builds the tile data and the adapter, and then
 * starts the oil price request. The reply arrives in goHandler as a JSON string; goHandler fills
 * the panel, reveals msg_ll and stores the 92# price in oilprice. Tile clicks are wired per row in
 * MenuAdapter.getView and dispatch on menuID. They send logged-out users to the login screen and
 * pass oilprice on to the oil tip screen, while two shared-preference flags control a "new" badge
 * on the track and oil tiles.
 */
package com.norvitia.traffic.activity.maintain;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.traffic.TrafficMapActivity;
import com.norvitia.traffic.logic.HomeManager;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.MaintainRequest;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/*爱车保养主界面ACTIVITY*/
public class MaintainActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName(); //日志标签，取当前类名

    private GridView gridView = null;
    HomeManager homeManager = null;
    List<Map<String, Object>> listData; //菜单数据集
    private MenuAdapter menuAdapter;
    /**
     * Preference key for the "new" badge on the driving-track tile. It is read with a default of
     * true, so the badge shows until the tile is first clicked.
     */
    public static final String SHOW_TRACK_CAR_NEW_NOTICE = "com.norvitia.traffic.trackCarNewNotice";
    /**
     * Preference key for the "new" badge on the oil tip tile, with the same default-true rule as
     * the track key.
     */
    public static final String SHOW_OIL_TIP_NEW_NOTICE = "com.norvitia.traffic.oilTipNewNotice";
    /**
     * Assigned to this activity at the very start of onCreate. initMenuData and the adapter read
     * it, so it must be set before initView runs.
     */
    Context mContext;
    /**
     * Container of the oil price panel. It is only made visible once a successful reply has
     * started filling its views.
     */
    private LinearLayout msg_ll;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initView, because initMenuData decodes its bitmaps through
        // mContext.getResources().
        this.mContext = this;
        setContentView(R.layout.maintain_activity);
        // Views are bound before the request starts, so msg_ll is already non-null by the time
        // goHandler handles a reply.
        this.initView();
        this.showTop("爱车养护","");
        this.initData();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Reports this page's resume and pause to the Baidu mobile statistics SDK; the two calls
        // are paired across onResume and onPause.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
    private void initData(){
        // Asks for oil price data. The result is delivered as a Message to goHandler rather than
        // returned here.
        MaintainRequest mr = new MaintainRequest();
        mr.getOilPriceInfo(goHandler);
    }
    /**
     *初始化
     */
    private void initView() {
        /*初始化gridview控件*/
        gridView = (GridView) findViewById(R.id.gv_menu);
        /*获取菜单数据*/
        listData = initMenuData();
        // The adapter keeps a reference to the same list object as listData rather than a copy.
        menuAdapter = new MenuAdapter(this, listData,gridView);
        /*绑定gridview与自定义适配器MenuAdapter之间的数据关联*/
        gridView.setAdapter(menuAdapter);
        this.msg_ll = (LinearLayout)findViewById(R.id.msg_ll);
    }
    /**
     * Price of the 92# grade from the latest successful reply. It stays an empty string until then
     * and is passed to the oil tip screen as the oil_price extra.
     */
    private String oilprice = "";
    /**
     *处理查询油价信息结果
     */
    private Handler goHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only what == 300 is acted on; every other code falls to default and is ignored.
            int code = msg.what;
            Object obj = msg.obj;
            switch (code) {
                case 300:{
                    try{
                        ObjectMapper mapper = new ObjectMapper();
                        // The reply must be a JSON object string. Any parse error or wrong cast is
                        // caught below and only printed.
                        Map<String,Object> returnMap = mapper.readValue((String)obj, Map.class);
                        if(returnMap!=null && returnMap.get("code")!=null){
                            String success = returnMap.get("code").toString();
                            // code is compared through toString, so a JSON string "1" counts as
                            // success.
                            if("1".equals(success))
                            {
                                // obj carries the update time and description. objlist carries one
                                // map per oil grade with the keys OILTYPE, OILINCREASEPRICE and
                                // INCREASETYPE.
                                Map<String, Object> oilObjMap = (Map<String, Object>) returnMap.get("obj");
                                List<Map<String, Object>> oilTypeMap = (List<Map<String, Object>>) returnMap.get("objlist");

                                TextView refreshTxt = (TextView) findViewById(R.id.refresh_time_txt);
                                // UPDATETIME must have at least 16 characters, otherwise substring
                                // throws and the panel stays hidden. On success the label shows
                                // the first 16 characters followed by 更新.
                                refreshTxt.setText( ((String) oilObjMap.get("UPDATETIME")).substring(0,16) + "更新");
                                TextView oilDesTxt = (TextView) findViewById(R.id.oil_news_txt);
                                oilDesTxt.setText((String) oilObjMap.get("OILDES"));
                                // The panel becomes visible before the grade rows are filled, so
                                // an exception further down leaves it showing with some rows
                                // unset.
                                msg_ll.setVisibility(ViewGroup.VISIBLE);
                                // Scans every grade and keeps the OILINCREASEPRICE of the last
                                // entry whose OILTYPE equals 92#. If none matches, oilprice keeps
                                // its previous value.
                                for(int i=0;i<oilTypeMap.size();i++){
                                    if(oilTypeMap.get(i).get("OILTYPE").toString().equals("92#")){
                                        oilprice = oilTypeMap.get(i).get("OILINCREASEPRICE").toString();
                                    }
                                }
                                // Rows 1 to 4 are filled from objlist indices 0 to 3, so the list
                                // needs at least four entries. With fewer, get throws and handling
                                // stops after the rows already set.
                                TextView typeTxt1 = (TextView) findViewById(R.id.oil_type1);
                                typeTxt1.setText((String) oilTypeMap.get(0).get("OILTYPE"));
                                TextView priceTxt1 = (TextView) findViewById(R.id.oil_price1);
                                priceTxt1.setText((String) oilTypeMap.get(0).get("OILINCREASEPRICE"));
                                // An INCREASETYPE of "0" picks oil_price_desc_icon, "1" picks
                                // oil_price_ase_icon, and any other string picks
                                // oil_price_equal_icon. A missing INCREASETYPE throws into the
                                // catch, and the same three-way choice repeats for each row.
                                if(((String) oilTypeMap.get(0).get("INCREASETYPE")).equals("0"))
                                {
                                    ImageView imgTxt1 = (ImageView) findViewById(R.id.oil_icon1);
                                    imgTxt1.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_desc_icon));
                                }
                                else if(((String) oilTypeMap.get(0).get("INCREASETYPE")).equals("1"))
                                {
                                    ImageView imgTxt1 = (ImageView) findViewById(R.id.oil_icon1);
                                    imgTxt1.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_ase_icon));
                                }
                                else
                                {
                                    ImageView imgTxt1 = (ImageView) findViewById(R.id.oil_icon1);
                                    imgTxt1.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_equal_icon));
                                }

                                // Second row, read from objlist index 1 with the same icon mapping
                                // as the first row.
                                TextView typeTxt2 = (TextView) findViewById(R.id.oil_type2);
                                typeTxt2.setText((String) oilTypeMap.get(1).get("OILTYPE"));
                                TextView priceTxt2 = (TextView) findViewById(R.id.oil_price2);
                                priceTxt2.setText((String) oilTypeMap.get(1).get("OILINCREASEPRICE"));
                                if(((String) oilTypeMap.get(1).get("INCREASETYPE")).equals("0"))
                                {
                                    ImageView imgTxt2 = (ImageView) findViewById(R.id.oil_icon2);
                                    imgTxt2.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_desc_icon));
                                }
                                else if(((String) oilTypeMap.get(1).get("INCREASETYPE")).equals("1"))
                                {
                                    ImageView imgTxt2 = (ImageView) findViewById(R.id.oil_icon2);
                                    imgTxt2.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_ase_icon));
                                }
                                else
                                {
                                    ImageView imgTxt2 = (ImageView) findViewById(R.id.oil_icon2);
                                    imgTxt2.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_equal_icon));
                                }

                                // Third row, read from objlist index 2.
                                TextView typeTxt3 = (TextView) findViewById(R.id.oil_type3);
                                typeTxt3.setText((String) oilTypeMap.get(2).get("OILTYPE"));
                                TextView priceTxt3 = (TextView) findViewById(R.id.oil_price3);
                                priceTxt3.setText((String) oilTypeMap.get(2).get("OILINCREASEPRICE"));
                                if(((String) oilTypeMap.get(2).get("INCREASETYPE")).equals("0"))
                                {
                                    ImageView imgTxt3 = (ImageView) findViewById(R.id.oil_icon3);
                                    imgTxt3.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_desc_icon));
                                }
                                else if(((String) oilTypeMap.get(2).get("INCREASETYPE")).equals("1"))
                                {
                                    ImageView imgTxt3 = (ImageView) findViewById(R.id.oil_icon3);
                                    imgTxt3.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_ase_icon));
                                }
                                else
                                {
                                    ImageView imgTxt3 = (ImageView) findViewById(R.id.oil_icon3);
                                    imgTxt3.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_equal_icon));
                                }

                                // Fourth row, read from objlist index 3; this is the last index
                                // read, so any extra grades are not shown.
                                TextView typeTxt4 = (TextView) findViewById(R.id.oil_type4);
                                typeTxt4.setText((String) oilTypeMap.get(3).get("OILTYPE"));
                                TextView priceTxt4 = (TextView) findViewById(R.id.oil_price4);
                                priceTxt4.setText((String) oilTypeMap.get(3).get("OILINCREASEPRICE"));
                                if(((String) oilTypeMap.get(3).get("INCREASETYPE")).equals("0"))
                                {
                                    ImageView imgTxt4 = (ImageView) findViewById(R.id.oil_icon4);
                                    imgTxt4.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_desc_icon));
                                }
                                else if(((String) oilTypeMap.get(3).get("INCREASETYPE")).equals("1"))
                                {
                                    ImageView imgTxt4 = (ImageView) findViewById(R.id.oil_icon4);
                                    imgTxt4.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_ase_icon));
                                }
                                else
                                {
                                    ImageView imgTxt4 = (ImageView) findViewById(R.id.oil_icon4);
                                    imgTxt4.setImageDrawable(getResources().getDrawable(R.drawable.oil_price_equal_icon));
                                }
                            }
                            else
                            {
                                // For any code other than 1, the user sees a fixed failure toast
                                // whatever the server's msg says.
                                String retMsg = (String) returnMap.get("msg");
                                Toast.makeText(mContext,"数据更新失败", Toast.LENGTH_SHORT).show();
                            }
                            // This break sits inside the code-not-null block. When the map or its
                            // code is null, control falls through to default, which also just
                            // breaks.
                            break;
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                        break;
                    }
                }
                default:
                    break;
            }
        }
    };


    /**
     * 设置爱车养护页显示图标菜单数据
     */
    public List<Map<String, Object>> initMenuData() {
        // Returns five tile maps in display order, so a tile's grid position equals its menuID
        // minus one. getView relies on this when it tests positions 2 and 4 for the new badges.
        List<Map<String, Object>> listJsondata = new ArrayList<Map<String, Object>>();
        // Each tile's icon is decoded once here and kept in its map under the key bitmap, which
        // getView reads on every bind.
        Bitmap insuranceBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.menu_insurance);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("menuID", 1);
        map.put("bitmap", insuranceBitmap);
        map.put("menuName", "保险询价");
        map.put("menuDesc", "");
        map.put("actionType", 1);
        // The action value is a class simple name with .class appended. The click handler
        // dispatches on menuID, not on this string.
        map.put("action", InsurancePriceActivity.class.getSimpleName()+".class");

        Bitmap vehicleGuardBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.menu_vehicleguard);
        Map<String, Object> vehicleguardmap = new HashMap<String, Object>();
        vehicleguardmap.put("menuID", 2);
        vehicleguardmap.put("bitmap", vehicleGuardBitmap);
        vehicleguardmap.put("menuName", "车辆监控");
        vehicleguardmap.put("menuDesc", "车辆监控");
        vehicleguardmap.put("actionType", 1);

        // Tile 3 is held in violationmap but labelled 行车轨迹; clicking it opens the map screen with
        // the car tracking layer.
        Bitmap violationBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.menu_marker);
        Map<String, Object> violationmap = new HashMap<String, Object>();
        violationmap.put("menuID", 3);
        violationmap.put("bitmap", violationBitmap);
        violationmap.put("menuName", "行车轨迹");
        violationmap.put("menuDesc", "全市实时路况地图");
        violationmap.put("actionType", 1);
        violationmap.put("action", TrafficMapActivity.class.getSimpleName()+".class");

        Bitmap carrecordBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.menu_history);
        Map<String, Object> carrecordmap = new HashMap<String, Object>();
        carrecordmap.put("menuID", 4);
        carrecordmap.put("bitmap", carrecordBitmap);
        carrecordmap.put("menuName", "爱车档案");
        carrecordmap.put("menuDesc", "爱车档案");
        carrecordmap.put("actionType", 1);
        carrecordmap.put("action", CarFileActivity.class.getSimpleName()+".class");

        Bitmap oilPriceBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.menu_oil);
        Map<String, Object> oilPricemap = new HashMap<String, Object>();
        oilPricemap.put("menuID", 5);
        oilPricemap.put("bitmap", oilPriceBitmap);
        oilPricemap.put("menuName", "油价贴士");
        oilPricemap.put("menuDesc", "油价贴士");
        oilPricemap.put("actionType", 1);
        oilPricemap.put("action", OilPriceActivity.class.getSimpleName()+".class");

        // Insertion order fixes grid order, so positions 0 to 4 hold menuID 1 to 5.
        listJsondata.add(map);
        listJsondata.add(vehicleguardmap);
        listJsondata.add(violationmap);
        listJsondata.add(carrecordmap);
        listJsondata.add(oilPricemap);
        return listJsondata;
    }

    /**
     * Grid adapter over the tile maps. It builds each row view, shows the new badge for the track
     * and oil tiles, and attaches a click listener that routes by menuID.
     */
    public class MenuAdapter extends BaseAdapter {
        private LayoutInflater mInflater; //自定义布局对象
        private List<Map<String, Object>> list; //数据源
        private GridView gridView;

        /*职责:1)LayoutInflater的实例化对象 2)获取数据源内容*/
        public MenuAdapter(Context context, List<Map<String, Object>> list,GridView gridView) {
            /*实例化LayoutInflater对象mInflater*/
            this.mInflater = LayoutInflater.from(context);
            /*实例化数据源list*/
            this.list = list;
            this.gridView=gridView;
        }
        public int getCount() {
            /*返回菜单项个数*/
            return list.size();
        }
        /**
         * Returns the position itself, not the tile map; getView reads the map from list directly.
         */
        public Object getItem(int position) {
            /*获取菜单项数据*/
            return position;
        }
        public long getItemId(int position) {
            /*获取菜单项数据id*/
            return position;
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when the grid has none to recycle; a recycled view
            // brings its ViewHolder back through the tag.
            if (convertView == null) {
                holder = new ViewHolder();
								/*获取自定义布局*/
                convertView = mInflater.inflate(
                        R.layout.home_menu_item, null);
                holder.img = (ImageView) convertView.findViewById(R.id.ItemImage);
                holder.img_new = (ImageView) convertView.findViewById(R.id.img_newsIcon);
                holder.img_redtips = (Button) convertView.findViewById(R.id.img_redtips);
                holder.txt1 = (TextView) convertView.findViewById(R.id.ItemText);
                /*缓存视图对象*/
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
						/*HashMap 对象存取与菜单项相关数据值*/
            final Map<String,Object> map = (Map<String,Object>)list.get(position);
						/*Bitmap 对象用于存储从HashMap中获取的图片信息*/
            String id = map.get("menuID").toString();
            Bitmap bitmap = (Bitmap)map.get("bitmap");
            // Tags the badge with the menuID string, so findViewWithTag below can find this row's
            // badge again.
            holder.img_new.setTag(id);
            holder.img.setImageBitmap(bitmap);
            holder.txt1.setText((String) map.get("menuName"));
            // The red tip button is hidden for every tile.
            holder.img_redtips.setVisibility(ViewGroup.GONE);
            /*如果缓存中的"油价贴士"或"行车轨迹"新功能标志为true,则显示“new”图标*/
            SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();
            // Position 4 is the oil tip tile (menuID 5). Its badge shows while the flag is true,
            // which is also the default when the key was never written.
            if(position==4)
            if (SharePreferencesSettings.getBooleanValue(mContext, SHOW_OIL_TIP_NEW_NOTICE, true)) {
                holder.img_new.setVisibility(View.VISIBLE);
            }
            // Position 2 is the track tile (menuID 3) and is checked against the track flag the
            // same way.
            if(position==2)
            if (SharePreferencesSettings.getBooleanValue(mContext, SHOW_TRACK_CAR_NEW_NOTICE, true)) {
                holder.img_new.setVisibility(View.VISIBLE);
            }
            // Looks up the view inside this row that carries the tile's id tag, which is img_new.
            // The click listener hides it once the notice is dismissed.
            final ImageView newNotice = (ImageView) convertView.findViewWithTag(id);
            /*为每个菜单项添加监听器*/
            convertView.setOnClickListener(new View.OnClickListener() {
                /*菜单项点击事件的响应方法*/
                public void onClick(View v) {
                    String logTime = Util.getDate("yyyyMMddHHmmss");
                    LoginManager logManager = new LoginManager(mContext);
                    SharePreferencesSettings sharePreferencesSettings = new SharePreferencesSettings();
                    try {
                        // menuID was stored as an int literal that autoboxed to Integer, so this
                        // cast holds for every tile built in initMenuData.
                        int id = (Integer) map.get("menuID");
                        Intent intent = new Intent();/*定义交互意图对象*/
                        switch (id) {
                            case 1: {/*保险询价*/
                                intent.setClass(MaintainActivity.this.mContext, InsurancePriceActivity.class);
                                startActivity(intent);
                                break;
                            }
                            case 3: {/*行车轨迹*/
                                // The first click on the track tile clears its flag. The shared
                                // maintainNewNotice flag is cleared only if the oil tip flag is
                                // already false, so it stays set until both tiles have been
                                // opened.
                                if (SharePreferencesSettings.getBooleanValue(mContext, SHOW_TRACK_CAR_NEW_NOTICE, true)) {
                                    SharePreferencesSettings.setBooleanValue(mContext,SHOW_TRACK_CAR_NEW_NOTICE,false);
                                    if(!SharePreferencesSettings.getBooleanValue(mContext, SHOW_OIL_TIP_NEW_NOTICE, true)){
                                        SharePreferencesSettings.setBooleanValue(mContext,"com.norvitia.traffic.maintainNewNotice",false);
                                    }
                                    newNotice.setVisibility(View.GONE);
                                }
                                Intent intentTrack = new Intent();
                                // An empty login email means no user is signed in. In that case
                                // the login screen opens instead, with a toast saying tracking
                                // needs login and a bound car.
                                if (Util.isStringEmpty(logManager.getLoginEmail())) {
                                    intentTrack.setClass(mContext, LoginActivity.class);
                                    startActivity(intentTrack);
                                    Toast mToast = Toast.makeText(mContext, R.string.trackingneedloginandbindcar, Toast.LENGTH_LONG);
                                    mToast.show();
                                }
                                else {
                                    intentTrack.setClass(MaintainActivity.this.mContext, TrafficMapActivity.class);
                                    //进入地图后直接打开实时车图层
                                    intentTrack.putExtra("todoActionGIS", "trackCar");
                                    startActivity(intentTrack);
                                }
                                break;
                            }
                            case 4: {/*爱车档案*/
                                Intent fileIntent = new Intent();
                                if (Util.isStringEmpty(logManager.getLoginEmail())) {
                                    fileIntent.setClass(mContext, LoginActivity.class);
                                    // The login intent carries action code 5 for the car file
                                    // tile; the oil tip tile uses 6.
                                    fileIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 5);
                                    startActivity(fileIntent);
                                    Toast.makeText(MaintainActivity.this.mContext, R.string.needlogin, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    fileIntent.setClass(MaintainActivity.this.mContext, CarFileActivity.class);
                                    startActivity(fileIntent);
                                }
                                break;
                            }
                            case 5: {/*油价贴士*/
                                // Mirrors the track tile's badge clearing: maintainNewNotice is
                                // cleared only if the track flag is already false.
                                if (SharePreferencesSettings.getBooleanValue(mContext, SHOW_OIL_TIP_NEW_NOTICE, true)) {
                                    SharePreferencesSettings.setBooleanValue(mContext,SHOW_OIL_TIP_NEW_NOTICE,false);
                                    if(!SharePreferencesSettings.getBooleanValue(mContext, SHOW_TRACK_CAR_NEW_NOTICE, true)){
                                        SharePreferencesSettings.setBooleanValue(mContext,"com.norvitia.traffic.maintainNewNotice",false);
                                    }
                                    newNotice.setVisibility(View.GONE);
                                }
                                Intent fuelIntent = new Intent();
                                if (Util.isStringEmpty(logManager.getLoginEmail())) {
                                    fuelIntent.setClass(mContext, LoginActivity.class);
                                    Bundle _bundle1 = new Bundle();
                                    // The price bundle is attached even when routing to login,
                                    // together with action code 6.
                                    _bundle1.putString("oil_price", oilprice);
                                    fuelIntent.putExtras(_bundle1);
                                    fuelIntent.putExtra("com.norvitia.traffic.actionAfterLogin", 6);
                                    startActivity(fuelIntent);
                                    Toast.makeText(MaintainActivity.this.mContext, R.string.needlogin, Toast.LENGTH_LONG).show();
                                }
                                else {
                                    fuelIntent.setClass(MaintainActivity.this.mContext, OilPriceActivity.class);
                                    Bundle _bundle1 = new Bundle();
                                    // Holds whatever goHandler last stored. If no successful reply
                                    // has arrived yet, this is an empty string.
                                    _bundle1.putString("oil_price", oilprice);
                                    fuelIntent.putExtras(_bundle1);
                                    startActivity(fuelIntent);
                                }
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // Any exception thrown while handling a click is logged and swallowed, so
                        // that click simply opens nothing.
                        Log.d(TAG, "---home menu error---");
                        ex.printStackTrace();
                    }
                }
            });
            return convertView; /*返回自定义图片和文字列表视图*/
        }
    }
    /**
     * 用于优化自定义适配MenuAdapter，将视图对象缓存在ViewHolder对象中
     */
    public final class ViewHolder {
        public ImageView img;
        public TextView txt1;
        public Button img_redtips;
        public ImageView img_new;
    }
}
