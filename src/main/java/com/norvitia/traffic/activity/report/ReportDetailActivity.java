/*
 * Read-only detail screen for one user report: handlerData takes the picture name, user name, text
 * and time from the launching intent's extras, shows them, and loads the picture asynchronously
 * from a URL built on the server base. The share button reuses the same fields and URL, so sharing
 * depends on handlerData having run during onCreate.
 */
package com.norvitia.traffic.activity.report;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.AsyncImageLoader.ImageCallback;

public class ReportDetailActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    
    private TextView tv_content = null;
    
    private TextView tv_name_time = null;
    
    private ImageView img_pic = null;
    
    /**
     * Full picture URL built in handlerData; share sends it as the image, and it stays empty until
     * handlerData runs.
     */
    String imgUrlTemString = "";
    
    String userName = "";
    
    String reportText = "";
    
    String reportTime = "";
    
    private AsyncImageLoader asyncImageLoader;
    
    private DisplayMetrics dm;
    
    private Button sharebtn;
    
    private Context mContext;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        this.activityTitle = getString(R.string.title_videopointview);
        setContentView(R.layout.report_detail_activity);
        
        // The title passed to showTop is this literal, replacing the resource string assigned
        // above.
        this.activityTitle = "详情";
        showTop(activityTitle, null);//显示标题栏
        
        initView();
        setListener();
        // The loader must exist before handlerData, which uses it at the end of onCreate.
        asyncImageLoader = new AsyncImageLoader();
        dm = new DisplayMetrics();
        
        handlerData();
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
    
    private void initView() {
        tv_content = (TextView) findViewById(R.id.tv_content);
        tv_name_time = (TextView) findViewById(R.id.tv_name_time);
        img_pic = (ImageView) findViewById(R.id.img_pic);
        sharebtn = (Button) findViewById(R.id.btnShare);
        sharebtn.setVisibility(View.VISIBLE);
    }
    
    private void setListener() {
        sharebtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                share();
            }
        });
    }
    
    private void handlerData() {
    	// Extras are read without defaults, so a missing key yields null; a missing userName then
    	// shows as the word null on the name line.
    	Bundle bundle = getIntent().getExtras();
        String PICURL = bundle.getString("PICURL");
        userName = bundle.getString("userName");
        reportText = bundle.getString("reportText");
        reportTime = bundle.getString("reportTime");
        tv_content.setText(reportText);
        tv_name_time.setText(userName + " " + reportTime);
        // Picture URL is the server base plus the report folder plus the name. For example,
        // "a.jpg" becomes SERVER_SOFT_URL + "/norvitia_app/trafficreports/a.jpg".
        imgUrlTemString = Variable.SERVER_SOFT_URL
                + "/norvitia_app/trafficreports/" + PICURL;
        
        Log.d(TAG, "---imgUrlTemString is " + imgUrlTemString);
        
        // The callback sets the drawable once loading finishes; until then the image view keeps
        // whatever it already showed.
        asyncImageLoader.loadDrawable(imgUrlTemString,
                new ImageCallback() {
                    public void imageLoaded(Drawable imageDrawable,
                            String imageUrl) {
                        img_pic.setImageDrawable(imageDrawable);
                    }
                });
    }
    
    /**
     * 分享
     */
    private void share(){
        // Share text names the reporter, report time and report text and tags the app name; the
        // image is the picture URL from handlerData.
        ShareContent picContent = new ShareContent();
        picContent.setContent("会员“"+userName+"”"+reportTime+"上报："+reportText+" 来自#"
                                + getString(R.string.app_name) + "#客户端！@示例交通 @示例新闻 @"+userName);
        picContent.setTitle("欢迎访问" + getString(R.string.app_name));
        picContent.setUrl("http://www.portal.example/wap/");

        picContent.setImageUrl(imgUrlTemString);
        
        // The assembled content goes to the inherited pic_share_theme_style, and the share event
        // is logged afterwards.
        pic_share_theme_style(picContent);

        StatService.onEvent(mContext, "InfoShared", "用户上报");
    }
    
}
