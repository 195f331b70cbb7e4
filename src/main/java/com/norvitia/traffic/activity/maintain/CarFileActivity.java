/*
 * Shows the signed-in user's car maintenance records as a paged list and lets the user add a new
 * record from four input fields. onResume either sends the user to login or resets paging and asks
 * for page 1. The XListView's pull-to-refresh and load-more callbacks call initData with the
 * shared pageIndex, and gcHandler appends each returned page to originList, which ListAdapter
 * displays. Submitting the form goes through onClick to the server, and scHandler reloads from
 * page 1 after a successful save. pageIndex is advanced before a request and stepped back by
 * gcHandler when that reply fails, so listeners and handlers share the paging state.
 */
package com.norvitia.traffic.activity.maintain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.MaintainRequest;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.xlist.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * 爱车档案列表页面
 * <p/>
 * 添加数据界面
 * 加下拉刷新、上拉加载功能
 */
public class CarFileActivity extends BaseActivity implements XListView.IXListViewListener {

    Context mContext;
    private EditText loc_edt, use_edt, cost_edt, km_edt;
    private TextView add_btn;
    private XListView listview;
    /**
     * objlist holds only the page from the latest reply, while originList collects every page
     * loaded since the last reset and is the list the adapter shows.
     */
    private List<Map<String, Object>> objlist = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> originList = new ArrayList<Map<String, Object>>();

    LoginManager loginManager;
    /**
     * 1-based number of the most recently requested page. With pageSize 10, page 3 asks for
     * records 21 to 30.
     */
    private int pageIndex = 1;
    private int pageSize = 10;

    /**
     * Built again on every page-1 reply and reused through notifyDataSetChanged for later pages.
     */
    ListAdapter adapter;  //适配器

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.car_file);
        initView();
        showTop("爱车档案", "");
        // Created here because onResume, which runs after onCreate, reads the login email from it.
        loginManager = new LoginManager(mContext);
    }

    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }


    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        Intent intent = new Intent();
        // An empty login email counts as not signed in, so the page opens LoginActivity with a
        // toast instead of loading. Otherwise each return to the page drops the loaded records and
        // starts again at page 1.
        if (Util.isStringEmpty(loginManager.getLoginEmail())) {
            intent.setClass(mContext, LoginActivity.class);
            startActivity(intent);
            Toast mToast = Toast.makeText(mContext, com.norvitia.traffic.R.string.needloginandbindcar, Toast.LENGTH_LONG);
            mToast.show();
        } else {
            originList = new ArrayList<Map<String, Object>>();
            objlist = new ArrayList<Map<String, Object>>();
            pageIndex = 1;
            initData(pageIndex, pageSize);
        }

    }

    private void initView() {
        loc_edt = (EditText) findViewById(R.id.loc_edt);
        if (!Util.isStringEmpty(Variable.address)) {
            String str = Variable.address;
            // The province-and-city prefix is stripped from the located address, so only the
            // district part is prefilled. replace removes every occurrence of the prefix, not only
            // the leading one.
            if (str.startsWith("江苏省南京市")) {
                str = str.replace("江苏省南京市", "");
            }
            loc_edt.setText(str);
        } else {
            // With no located address the field starts with a generic placeholder, which the user
            // can edit.
            loc_edt.setText("修理厂");
        }
        use_edt = (EditText) findViewById(R.id.use_edt);
        cost_edt = (EditText) findViewById(R.id.cost_edt);
        km_edt = (EditText) findViewById(R.id.km_edt);
        add_btn = (TextView) findViewById(R.id.add_btn);
        add_btn.setOnClickListener(this);
        listview = (XListView) findViewById(R.id.listview);
        // Enables the pull-up load-more footer. This activity receives onRefresh and onLoadMore.
        listview.setPullLoadEnable(true);
        listview.setXListViewListener(this);
    }

    /**
     * The parameters shadow the fields of the same names. The reply arrives on gcHandler, which
     * closes the dialog opened here.
     */
    private void initData(int pageIndex, int pageSize) {

        MaintainRequest maintainRequest = new MaintainRequest();
        LoginManager loginManager = new LoginManager(mContext);
        if (pdu == null) {
            showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        }
        maintainRequest.getCarMaintainRecordList(loginManager.getMemberId(), pageIndex + "", pageSize + "", gcHandler);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.add_btn) {
            // Fields are checked in form order and only the first empty one is reported, so a
            // blank location hides errors in the other fields.
            if (Util.isStringEmpty(loc_edt.getText().toString().trim())) {
                Toast.makeText(mContext, "地点不能为空", Toast.LENGTH_LONG).show();
            } else if (Util.isStringEmpty(use_edt.getText().toString().trim())) {
                Toast.makeText(mContext, "维修用途不能为空", Toast.LENGTH_LONG).show();
            } else if (Util.isStringEmpty(cost_edt.getText().toString().trim())) {
                Toast.makeText(mContext, "费用不能为空", Toast.LENGTH_LONG).show();
            } else if (Util.isStringEmpty(km_edt.getText().toString().trim())) {
                Toast.makeText(mContext, "公里数不能为空", Toast.LENGTH_LONG).show();
            } else {
                MaintainRequest maintainRequest = new MaintainRequest();
                LoginManager loginManager = new LoginManager(mContext);
                String lat = "";
                String lng = "";
                //如果自己输入的地址和定位的地址相同就传值
                String locAddr = Variable.address;
                // Coordinates are sent only when the location text still equals the located
                // address, either with or without the prefix. For example, with a located address
                // of 江苏省南京市鼓楼区X, both "鼓楼区X" and the full string send lat and lng, while any
                // edited text sends two empty strings.
                if (!Util.isStringEmpty(locAddr) && locAddr.startsWith("江苏省南京市")) {
                    locAddr = locAddr.replace("江苏省南京市", "");
                }
                if (loc_edt.getText().toString().trim().equals(locAddr) || loc_edt.getText().toString().trim().equals(Variable.address)) {
                    lat = Variable.latitude + "";
                    lng = Variable.longitude + "";
                }
                // scHandler closes this dialog on failure. On success, the reload's gcHandler
                // closes it instead.
                showNetDialog(R.string.tips_str, R.string.net_work_request_str);
                maintainRequest.saveCarMaintainRecord(loginManager.getMemberId(), cost_edt.getText().toString().trim(), loc_edt.getText().toString().trim(), lat, lng, km_edt.getText().toString().trim(), use_edt.getText().toString().trim(), scHandler);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Refresh discards both lists and pages, so the reply replaces the list rather than
        // extending it.
        objlist = new ArrayList<Map<String, Object>>();
        originList = new ArrayList<Map<String, Object>>();
        pageIndex = 1;
        initData(pageIndex, pageSize);
    }

    @Override
    public void onLoadMore() {
        // The page number advances before the request. If the reply fails, gcHandler steps it back
        // so the next pull asks for the same page.
        pageIndex = (pageIndex + 1);
        initData(pageIndex, pageSize);
    }

    /**
     * Ends both the refresh and the load-more animation whichever one started, then stamps the
     * header with the current local time.
     */
    private void onLoad() {
        listview.stopRefresh();
        listview.stopLoadMore();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        listview.setRefreshTime(df.format(new Date()));
    }

    /**
     * Keeps the list reference it was given rather than a copy, so records added to that list
     * appear after notifyDataSetChanged.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> list;

        public ListAdapter(Context ctx, List<Map<String, Object>> items) {
            this.mInflater = LayoutInflater.from(ctx);
            list = items;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Inflates car_file_item only when no recycled row is passed in, and caches its five
         * TextViews in a ViewHolder tag for reuse. ADDRESSNAME, PRICE, MILEAGE and MAINTAINDES are
         * cast to String, and the currency and distance units are appended as suffixes.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.car_file_item, null);
                holder.time_txt = (TextView) convertView.findViewById(R.id.time_txt);
                holder.add_txt = (TextView) convertView.findViewById(R.id.add_txt);
                holder.use_txt = (TextView) convertView.findViewById(R.id.use_txt);
                holder.cost_txt = (TextView) convertView.findViewById(R.id.cost_txt);
                holder.km_txt = (TextView) convertView.findViewById(R.id.km_txt);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            String str = (String) list.get(position).get("ADDRESSNAME");
            if (str.startsWith("江苏省南京市")) {
                str = str.replace("江苏省南京市", "");
            }
            holder.add_txt.setText(str);
            holder.cost_txt.setText((String) list.get(position).get("PRICE") + "元");
            holder.km_txt.setText((String) list.get(position).get("MILEAGE") + "公里");
            holder.use_txt.setText((String) list.get(position).get("MAINTAINDES"));
            // Keeps the first 10 characters of INPUTTIME, which is the date part of a value shaped
            // like yyyy-MM-dd HH:mm:ss.
            holder.time_txt.setText(list.get(position).get("INPUTTIME").toString().substring(0, 10));
            return convertView;
        }

        public class ViewHolder {

            TextView time_txt, add_txt, use_txt, cost_txt, km_txt;
        }


    }


    private Handler gcHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply first closes the dialog and stops the list animations, whatever its
            // code.
            closeNetDialog();
            onLoad();
            boolean loaded = false;
            int a = msg.what;
            Object response = msg.obj;
            String code = null;
            String error = null;
            switch (a) {
                case 300: {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        // Code 300 carries the response body as a JSON string. A "code" of "1"
                        // means success, with the page's records under "objlist".
                        Map<String, Object> ret = mapper.readValue((String) response, Map.class);
                        if (ret == null || ret.get("code") == null) {

                        } else {
                            code = ret.get("code").toString();
                            if ("1".equals(code)) {

                                objlist = (List<Map<String, Object>>) ret.get("objlist");
                                // The page is appended to the accumulated list, which on page 1
                                // was emptied by the caller before the request.
                                originList.addAll(objlist);

                                // Page 1 binds a new adapter to the fresh originList. Later pages
                                // only notify the adapter already bound, which shares that list.
                                if (pageIndex == 1) {
                                    adapter = new ListAdapter(mContext, originList);
                                    listview.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                loaded = true;

                            } else{
                                error = (String) ret.get("msg");
                                Toast.makeText(mContext, "加载失败，请稍后重试",Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        // A parse failure leaves loaded false, so the page number is stepped back
                        // below like any other failed reply.
                        e.printStackTrace();
                    }
                }
                break;
                case 310:
                    // Codes 310 and 311 both show the same network error toast.
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
                case 311:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();

                    break;
            }
            // A failed reply steps the page back, so the same page is requested again next time.
            if (!loaded && (a == 300 || a == 310 || a == 311)) {
                pageIndex = pageIndex - 1;
            }
        }
    };


    /**
     * Handles the reply to saving a new record: a success message, or a failure toast.
     */
    private Handler scHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // This handler closes the dialog only when no reload follows. On success the reload's gcHandler closes it.
            boolean reloading = false;
            int a = msg.what;
            Object response = msg.obj;
            String code = null;
            @SuppressWarnings("unused")
            String error = null;
            switch (a) {
                case 300: {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> ret = mapper.readValue((String) response, Map.class);
                        if (ret == null || ret.get("code") == null) {

                        } else {
                            code = ret.get("code").toString();
                            if ("1".equals(code)) {
                                Toast.makeText(mContext, "添加成功", Toast.LENGTH_LONG).show();
                                originList = new ArrayList<Map<String, Object>>();
                                objlist = new ArrayList<Map<String, Object>>();
                                pageIndex = 1;
                                reloading = true;
                                // After a successful save the list is rebuilt from page 1, so the
                                // new record appears in the order the server returns.
                                initData(pageIndex, pageSize);
                            } else {
                                error = (String) ret.get("msg");
                                Toast.makeText(mContext, "添加失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


                }

                case 310:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
                case 311:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();

                    break;
            }
            if (!reloading) {
                closeNetDialog();
            }
        }
    };
}
