/*
 * Collects an insurance price inquiry (plate, phone, company) and shows a banner carousel at the
 * top of the form. onClick checks the plate and phone, sends the inquiry, and iihandler closes the
 * page once the server accepts it. For the banner, initBannerData first shows the cached banner
 * response or a built-in image, then requests a fresh banner. getBannerHandler stores a successful
 * response in the cache and starts initScrollImageData. That method downloads the images on a
 * background thread and posts them to loadAdvImageHandler, which sizes and fills the ScrollImage
 * on the main thread. bannerList is shared by these steps and by setBannerAction, which maps a
 * tapped position to a banner entry.
 */
package com.norvitia.traffic.activity.maintain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.WebViewActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.logic.CacheOpt;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.service.download.GetServerImageProcessor;
import com.norvitia.traffic.service.download.ImageObj;
import com.norvitia.traffic.service.request.BannerRequest;
import com.norvitia.traffic.service.request.MaintainRequest;
import com.norvitia.traffic.util.ResponsePaseUtil;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.scrollImage.ScrollImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/** 保险询价页面 */
public class InsurancePriceActivity extends BaseActivity {

    Context mContext;
    private final String TAG = getClass().getSimpleName();
    private Button btn_consult;
    private EditText iclicense_edt;// 车牌
    private EditText mobile_value; //手机号
    private EditText company_value;//所在公司

    /**
     * Cache key for the last successful banner response. It is read at start-up and overwritten by
     * each successful banner request.
     */
    private String BANNERJSONKEY = "insuranceBannerJson";
    /******************* 广告切换 START*************************/
    private ScrollImage scrollImage;                    //滚动图片
    /**
     * Both loaders fill this with the single map found under "obj", so it holds at most one entry.
     */
    private List<Map<String, Object>> bannerList = new ArrayList<Map<String, Object>>();  //Banner数据
    private List<Bitmap> bitmapsList = new ArrayList<Bitmap>(); //显示Banner的集合
    /******************* 广告切换 END*************************/

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        this.setContentView(R.layout.insurance_price_activity);
        initView();
        showTop("保险询价", "");
        initBannerData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    private void initView() {
        scrollImage = (ScrollImage) findViewById(R.id.scrollImage);
        scrollImage.hideControlView();
        iclicense_edt = (EditText) findViewById(R.id.iclicense_edt);
        mobile_value = (EditText) findViewById(R.id.mobile_value);
        company_value = (EditText) findViewById(R.id.company_value);
        btn_consult = (Button) findViewById(R.id.btn_consult);
        // Taps are handled by this activity's onClick.
        btn_consult.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_consult) {
            //判断输入框车牌号码
            if (iclicense_edt.getText().toString().trim().length() < 5) {
                Toast.makeText(mContext, "车牌号输入不正确，请重新输入！", Toast.LENGTH_LONG).show();
                return;
            } else if (Util.isStringEmpty(mobile_value.getText().toString().trim())) {
                Toast.makeText(mContext, "联系电话不能为空，请重新输入！", Toast.LENGTH_LONG).show();
                return;
            }
            showNetDialog(R.string.tips_str, R.string.net_work_request_str);
            LoginManager loginManager = new LoginManager(mContext);
            MaintainRequest maintainRequest = new MaintainRequest();
            // The plate is upper-cased and given a fixed prefix, so an entry of "b1234x" is sent
            // as 苏AB1234X.
            maintainRequest.insuranceInquiry(loginManager.getMemberId(), "苏A" + iclicense_edt.getText().toString().trim().toUpperCase(), mobile_value.getText().toString().trim(), company_value.getText().toString().trim(), iihandler);

        }
    }

    /**
     * 询价单提交回调Handler
     */
    @SuppressWarnings({ "unchecked" })
    private Handler iihandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);

            int a = msg.what;
            // The dialog from onClick is closed before any branch, so every reply code dismisses
            // it.
            closeNetDialog();
            Object response = msg.obj;

            switch (a) {
                case 300: {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        Map<String, Object> ret = mapper.readValue((String) response, Map.class);
                        if (ret != null) {
                            // If the JSON has no "code", toString throws and the catch below shows
                            // the failure toast. A null parse result shows nothing.
                            String code = ret.get("code").toString();
                            if ("1".equals(code)) {
                                Toast.makeText(mContext, "工作日24小时内会有工作人员和您联系！", Toast.LENGTH_LONG).show();
                                // A code of "1" closes the form after the confirmation toast.
                                finish();
                            } else {
                                Toast.makeText(mContext, "询价单提交失败", Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mContext, "询价单提交失败", Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case 310:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
                case 311:
                    Toast.makeText(mContext, "网络错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /******************* 广告切换 START*************************/
    public void setBannerAction(int Position) {

        try {
            if (bannerList.size() != 0) {
                Map<String, Object> bannerItem = bannerList.get(Position);
                String time = Util.getDate("yyyyMMddHHmmss");
                if (!Util.isStringEmpty(bannerItem.get("URL").toString())) {
                    String url1 = bannerItem.get("URL").toString();
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("title", bannerItem.get("TITLE").toString());
                    bundle.putString("url", url1 + "?username=" + LoginManager.getEncryptingCodeUserIUID() + "&t=" + time);
                    intent.putExtras(bundle);
                    intent.setClass(mContext, WebViewActivity.class);
                    mContext.startActivity(intent);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "---setBannerAction error---");
            e.printStackTrace();
        }
    }

    /**
     * Given to the image processor for each download. Every message falls to the default branch
     * and is passed to the superclass.
     */
    private Handler advertImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            ImageObj objHandler = (ImageObj) msg.obj;
            switch (what) {
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    private Handler loadAdvImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 11111 is the message id posted by initScrollImageData's thread once all
                // downloads finish. The payload is the downloaded bitmap list.
                case 11111:
                    try {
                        bitmapsList.clear();
                        bitmapsList.addAll((List<Bitmap>) msg.obj);
                        int displayWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();

                        if (bitmapsList == null || bitmapsList.isEmpty()) {
                        } else {
                            if (bitmapsList.get(0) != null) {
                                // Scales the carousel to the first image's aspect ratio at full
                                // screen width. For example, a 1080-pixel display and a 640×320
                                // image give a height of 540. The value is computed in double and
                                // truncated.
                                scrollImage.setHeight((int) (1.0 * displayWidth * bitmapsList.get(0).getHeight() / bitmapsList.get(0).getWidth()));
                            }
                            scrollImage.setBitmapList(bitmapsList);
                        }
                        scrollImage.invalidate();
                        scrollImage.refreshDrawableState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 滚动图片线程
     */
    private void initScrollImageData() {
        // The thread downloads each entry's PIC in bannerList order, adding results as returned so
        // bitmap positions follow banner positions. It posts the list even when nothing was
        // loaded, so the handler always runs once per call.
        Thread loadAdvDataThread = new Thread(new Runnable() {
            public void run() {
                List<Bitmap> loaded = new ArrayList<Bitmap>();
                if (bannerList != null && !bannerList.isEmpty()) {
                    for (Map<String, Object> bannerItem : bannerList) {
                        Bitmap bitmap = GetServerImageProcessor.getInstance().getInsuranceImage(mContext, bannerItem.get("PIC").toString(), advertImageHandler);
                        loaded.add(bitmap);
                    }
                }
                Message message = new Message();
                message.what = 11111;
                message.obj = loaded;
                loadAdvImageHandler.sendMessage(message);
            }
        });
        loadAdvDataThread.start();
    }

    /**
     * 展示默认的Banner图片
     */
    public void showDefaultBanner() {
        // The built-in image is appended to whatever bitmapsList already holds, then the view is
        // sized from element 0 and rotated every 5000 ms.
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.banner);
        bitmapsList.add(bitmap);
        int displayWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();

        scrollImage.setHeight((int) (1.0 * displayWidth * bitmapsList.get(0).getHeight() / bitmapsList.get(0).getWidth()));
        scrollImage.setBitmapList(bitmapsList);
        scrollImage.start(5000);
        // Emptying bannerList makes setBannerAction ignore taps on the default image.
        if (!bannerList.isEmpty()) {
            bannerList.clear();
        }
    }

    @SuppressWarnings({ "unchecked" })
    public void initBannerData() {
        CacheOpt op = new CacheOpt();
        String value = op.getValue(BANNERJSONKEY, mContext);
        // A cached response makes the carousel show that banner immediately. With no cache the
        // built-in image is shown instead.
        if (value != null) {
            Map<String, Object> cache = ResponsePaseUtil.getInstance().parseResponse(value);
            if (cache == null || cache.get("code") == null) {
                // A cache entry without "code" returns here, before the network request, so no
                // fresh banner is fetched in that case.
                return;
            }
            String code = cache.get("code").toString();
            if ("1".equals(code)) {
                Map<String, Object> obj = (Map<String, Object>) cache.get("obj");
                bannerList = new ArrayList<Map<String, Object>>();
                bannerList.add(obj);

                initScrollImageData();
            }
        } else {
            showDefaultBanner();
        }
        BannerRequest bannerRequest = new BannerRequest();
        // The network request runs whether the cache was used or not, and its reply replaces the
        // shown banner.
        bannerRequest.getInsuranceBanner(getBannerHandler);
    }

    @SuppressWarnings({ "unchecked" })
    private Handler getBannerHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int a = msg.what;
            Object response = msg.obj;
            switch (a) {
                case 300: {
                    try {
                        Map<String, Object> ret = ResponsePaseUtil.getInstance().parseResponse((String) response);
                        if (ret != null && ret.get("code") != null) {
                            String code = ret.get("code").toString();

                            if ("1".equals(code)) {
                                CacheOpt cacheOpt = new CacheOpt();
                                String value = cacheOpt.getValue(BANNERJSONKEY, mContext);
                                // save creates the cache entry the first time and update
                                // overwrites it afterwards, chosen by whether the key already has
                                // a value.
                                if (value == null) {
                                    cacheOpt.save(BANNERJSONKEY, (String) response, mContext);
                                } else {
                                    cacheOpt.update(BANNERJSONKEY, (String) response, mContext);
                                }
                                Map<String, Object> obj = (Map<String, Object>) ret.get("obj");
                                bannerList = new ArrayList<Map<String, Object>>();
                                bannerList.add(obj);
                                initScrollImageData();
                            } else {
                                // 返回码不是 1
                                Log.e(TAG, "---get banner data error---");
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
                // Network failures are only logged here. The cached or default banner stays on
                // screen.
                case 310:
                case 311:
                    Log.e(TAG, "--- NET error---");
                    break;
            }
        }
    };
    /******************* 广告切换 END*************************/

}
