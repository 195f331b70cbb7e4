/*
 * Shows a searchable list of regular bus entries and, for a logged-in user, a way to create a new
 * one. onCreate wires the views and listeners, builds the adapter over listData and a
 * RegularBusRequest, then runs a first search. Each search empties listData, shows a progress
 * dialog and passes queryHandler to queryShuttle, and the reply arrives later as a Message on that
 * handler. The handler closes the dialog and either appends the server's "objlist" rows to
 * listData and redraws, or shows a toast.
 */
package com.norvitia.traffic.activity.regularbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.request.RegularBusRequest;
import com.norvitia.traffic.util.ActivityUtil;
import com.norvitia.traffic.util.InputMethodUtil;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 班车搜索页面
 */
public class RegularBusSearchActivity extends BaseActivity {

    private String TAG = RegularBusSearchActivity.class.getSimpleName();

    private Context mContext;

    private ListView lv_ListView = null;

    private TextView btn_search;

    private TextView hint;

    private EditText et_search = null;

    private Button btn_create;

    //存放listview数据
    List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

    //此处定义一个适配器
    RegularBusAdapter regularBusAdapter = null;

    //定义Request对象
    RegularBusRequest regularBusRequest = null;

    private LoginManager loginManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        setContentView(R.layout.regularbus_search_activity);
        // 设置标题字符串
        activityTitle = getString(R.string.regularbus_title);
        showTop(activityTitle, null);

        //初始化View
        initView();
        //设置监听器
        setListener();
        // The login email read here is passed to the adapter once, so logging in later does not
        // change the value the adapter was built with.
        loginManager = new LoginManager(mContext);
        //设置Adapter
        regularBusAdapter = new RegularBusAdapter(this, listData, loginManager.getLoginEmail(), "search");
        lv_ListView.setAdapter(regularBusAdapter);
        //生成Request对象
        regularBusRequest = new RegularBusRequest();

        // Runs the first query when the screen opens, using whatever is in the search box
        // (normally empty). It must come after the adapter and the request object exist, because
        // search() uses both.
        search();
    }

    private void initView() {
        lv_ListView = (ListView) findViewById(R.id.listView);
        hint = (TextView) findViewById(R.id.hint);
        et_search = (EditText) findViewById(R.id.et_search);
        btn_create = (Button) findViewById(R.id.btn_create);
        btn_search = (TextView) findViewById(R.id.btn_search);
    }

    private void setListener() {
        et_search.setOnKeyListener(onkeyKeyListener);
        btn_search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                search();
            }
        });

        btn_create.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Without a login email the user is sent to LoginActivity and this screen stays
                // open underneath; with one, the edit screen opens with a create title and this
                // screen finishes.
                if (Util.isStringEmpty(loginManager.getLoginEmail())) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                    Toast mToast = Toast.makeText(mContext, R.string.regularbus_createNeedLogin, Toast.LENGTH_LONG);
                    mToast.show();
                } else {
                    Intent intent = new Intent();
                    intent.setClass(mContext, RegularBusEditActivity.class);
                    intent.putExtra("title", getString(R.string.regularbus_createNew));
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    View.OnKeyListener onkeyKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // The listener consumes only the Enter key's ACTION_UP, so one press starts one
            // search; every other event, including Enter's ACTION_DOWN, returns false and gets
            // default handling.
            boolean flag = true;
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                // searchItem ignores its View argument, so a new empty View is passed only to
                // satisfy the signature.
                searchItem(new View(mContext));
            } else {
                flag = false;
            }
            return flag;
        }
    };

    /**
     * 搜索按钮点击事件
     */
    public void searchItem(View view) {
        // The view argument is unused; this only delegates to search().
        search();
    }

    /**
     * 按钮点击事件
     */
    private void search() {
        InputMethodUtil.hiddenImputMethod(et_search);
        String str = et_search.getText().toString();
        if (Util.isStringEmpty(str)) {
            // When Util reports the text as empty, an exact empty string is sent as the keyword.
            str = "";
        }
        // Old results are cleared and the list redrawn before the request goes out. If the request
        // then fails, the list stays empty.
        listData.clear();
        regularBusAdapter.notifyDataSetChanged();
        showNetDialog(R.string.tips_str, R.string.net_work_request_str);
        regularBusRequest.queryShuttle(queryHandler, str, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 百度统计
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 百度统计
        StatService.onPause(this);
    }

    @SuppressWarnings("unchecked")
    private Handler queryHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Closed before the code is checked, so every reply ends the wait, whatever its
            // outcome.
            closeNetDialog();
            // 获取服务器返回信息
            int what = msg.what;
            // 获取服务器返回结果
            Object object = msg.obj;
            switch (what) {
                // 获取班车信息
                case 300:
                    try {
                        // A non-String obj throws ClassCastException here and ends in the catch
                        // block below.
                        Map<String, Object> map = ResponsePaseUtil.getInstance().parseResponse((String) object);
                        if (map != null) {
                            if (map.get("code") != null) {
                                String code = map.get("code").toString(); // 0
                                // 失败
                                // 1
                                // 成功
                                String msgStr = map.get("msg") != null ? map.get("msg").toString() : "";
                                // Only code "1" counts as success. For example, code "0" shows the
                                // server's msg, or an empty toast if msg is absent. A map with no
                                // code shows nothing at all.
                                if ("1".equals(code)) {
                                    // Rows are appended to the cleared list. A missing "objlist"
                                    // throws inside addAll and is reported through the catch
                                    // block.
                                    listData.addAll((List<Map<String, Object>>) map.get("objlist"));
                                    if (listData != null && !listData.isEmpty()) {
                                        regularBusAdapter.notifyDataSetChanged();
                                    }
                                    // After any success, even one with zero rows, the hint is
                                    // hidden and the create button shown.
                                    hint.setVisibility(View.GONE);
                                    btn_create.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(mContext, msgStr, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or cast error is printed and shown as a network error toast, and the list stays empty.
                        e.printStackTrace();
                        ActivityUtil.showToast(RegularBusSearchActivity.this, R.string.net_error_short, Toast.LENGTH_SHORT);
                    }
                    break;

                case 310:
                case 311://网络异常，响应错误
                    ActivityUtil.showToast(RegularBusSearchActivity.this, R.string.net_error_short, Toast.LENGTH_SHORT);
                    break;
            }
        }
    };

}
