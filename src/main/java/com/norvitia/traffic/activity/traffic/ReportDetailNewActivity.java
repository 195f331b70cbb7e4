/*
 * Shows one traffic report passed in as a serializable map under the "reportItemizedOverlay"
 * extra: text, user, time, road, an icon chosen by report type, the distance from the stored
 * current position, and a count. onCreate sizes the window, binds the views, reads the map, fills
 * the views and registers click handlers, then records a visit through HookTreadManager for a
 * logged-in user. Tapping the background closes the screen and tapping a loaded picture opens
 * ReportDetailActivity. The button posts through HookTreadManager or sends a guest to login, and
 * the share icon hands a ShareContent to BaiduShareActivity.
 */
package com.norvitia.traffic.activity.traffic;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.BaiduShareActivity;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.activity.login.LoginActivity;
import com.norvitia.traffic.activity.report.ReportDetailActivity;
import com.norvitia.traffic.fusion.Variable;
import com.norvitia.traffic.logic.LoginManager;
import com.norvitia.traffic.logic.report.HookTreadManager;
import com.norvitia.traffic.logic.report.ReportManager;
import com.norvitia.traffic.util.AsyncImageLoader;
import com.norvitia.traffic.util.BaiduMapUtil;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ReportDetailNewActivity extends BaseActivity {
  private final String TAG = getClass().getSimpleName();
  private RelativeLayout rl_parent = null;
  private TextView tvReportText = null;
  private TextView tvReportUser = null;
  private TextView tvReportTime = null;
  private TextView tv_location = null;
  private TextView tv_distance = null;
  private TextView tv_goodnum = null;
  private Button btn_good = null;
  private ImageView iv_pic = null;
  private ImageView img_share = null;
  private Context mContext;
  /**
   * Report fields keyed by name. onCreate replaces this map with the intent extra, which may be
   * null, so setData and recordVisit check for null and empty first.
   */
  private Map<String, Object> tempMyOverlayItemMap = new HashMap<String, Object>();

  private AsyncImageLoader asyncImageLoader;
  private LoginManager loginManager;
  /**
   * recordVisit creates one with no arguments. Each logged-in tap on btn_good replaces it with one
   * bound to that button and tv_goodnum.
   */
  HookTreadManager hookTreadManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.report_detail_pop_activity);
    activityTitle = "上报详情";
    showTop(activityTitle, null);
    mContext = this;
    loginManager = new LoginManager(mContext);
    // initView must run before setListener, because setListener calls setOnClickListener on the
    // rl_parent found there.
    initView();
    setListener();
    // Created before setData, because showReportPic, which setData reaches, loads the picture
    // through it.
    asyncImageLoader = new AsyncImageLoader();
    @SuppressWarnings("unchecked")
    Serializable tempMyOverlayItem = (Serializable) getIntent().getSerializableExtra("reportItemizedOverlay");
    // Unchecked cast: the extra must be a Map<String, Object> or absent, and an absent extra gives
    // null.
    tempMyOverlayItemMap = (Map<String, Object>) tempMyOverlayItem;
    setData();
    recordVisit();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Paired with StatService.onPause below so the statistics library sees each visible period.
    StatService.onResume(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    StatService.onPause(this);
  }

  /**
   * 记录浏览
   */
  private void recordVisit() {
    hookTreadManager = new HookTreadManager();
    // Records a visit only when report data exists and a login email is stored, sending action
    // code "3" with no text.
    if ((tempMyOverlayItemMap != null) && !(tempMyOverlayItemMap.isEmpty())) {
      if (!Util.isStringEmpty(loginManager.getLoginEmail())) {
        hookTreadManager.hookAndTread(tempMyOverlayItemMap.get("ID").toString(),
            loginManager.getLoginEmail(), "3", null);
      }
    }
  }

  private void setData() {
    // Every key read below must be present and non-null, since calling toString on a missing entry
    // throws NullPointerException.
    if ((tempMyOverlayItemMap != null) && !(tempMyOverlayItemMap.isEmpty())) {
      String userName = tempMyOverlayItemMap.get("userName").toString();
      String picURL = tempMyOverlayItemMap.get("picURL").toString();
      String hook = tempMyOverlayItemMap.get("hook").toString();
      String roadName = tempMyOverlayItemMap.get("roadName").toString();
      final String ID = tempMyOverlayItemMap.get("ID").toString();
      String TYPE = tempMyOverlayItemMap.get("TYPE").toString();
      String TLEVEL = tempMyOverlayItemMap.get("TLEVEL").toString();
      String reportText = tempMyOverlayItemMap.get("reportText").toString();
      String reportTime = tempMyOverlayItemMap.get("reportTime").toString();
      String geoPoint_la = tempMyOverlayItemMap.get("geoPoint_la").toString();
      String geoPoint_lo = tempMyOverlayItemMap.get("geoPoint_lo").toString();

      // 设置上报信息
      tv_location.setText(roadName);
      // A count cached in Variable.hookHashMap under this ID takes precedence over the "hook"
      // value carried in the report map.
      if (Variable.hookHashMap.containsKey(ID)) {
        tv_goodnum.setText(Variable.hookHashMap.get(ID));
      } else {
        tv_goodnum.setText(hook);
      }
      tvReportText.setText(reportText);
      tvReportUser.setText(userName);
      tvReportTime.setText(reportTime);
      // An unmatched TYPE leaves the layout's image in place. TYPE_SIGN shows sign_small whether
      // or not picURL is empty, and a non-empty picURL later replaces it with the loaded picture.
      if (TYPE.equals(ReportManager.TYPE_ACCIDENT)) {
        iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.accident_small));
      } else if (TYPE.equals(ReportManager.TYPE_CONSTRUCTION)) {
        iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.construct_small));
      } else if (TYPE.equals(ReportManager.TYPE_SIGN)) {
        if (Util.isStringEmpty(picURL)) {
          iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.sign_small));
        } else {
          iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.sign_small));
        }
      } else if (TYPE.equals(ReportManager.TYPE_CROWD)) {
        // TLEVEL values "11", "12" and "13" pick the congestion, amble and unimped icons; any
        // other value also gets unimped_small.
        if ("11".equals(TLEVEL)) {
          iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.congestion_small));
        } else if ("12".equals(TLEVEL)) {
          iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.amble_small));
        } else if ("13".equals(TLEVEL)) {
          iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.unimped_small));
        } else {
          iv_pic.setImageDrawable(getResources().getDrawable(R.drawable.unimped_small));
        }
      }
      // Distance is shown only when both stored coordinates are nonzero; otherwise tv_distance
      // keeps its layout text. The report point is parsed from geoPoint_la and geoPoint_lo, which
      // must be numeric.
      if (Variable.latitude != 0 && Variable.longitude != 0) {
        LatLng geoPoint = new LatLng(Variable.latitude, Variable.longitude);
        double doubleTemp = BaiduMapUtil.getDistance(new LatLng(Double.parseDouble(geoPoint_la),
            Double.parseDouble(geoPoint_lo)), geoPoint);
        // Values below 1000 are truncated and given a 米 suffix, so 845.7 shows as "845米". Values
        // of 1000 and above go to BaiduMapUtil.getDistanceFormat.
        if ((int) doubleTemp < 1000) {
          tv_distance.setText((int) doubleTemp + "米");
        } else {
          tv_distance.setText(BaiduMapUtil.getDistanceFormat(doubleTemp));
        }
      }

      // Once loaded, the picture overrides the type icon, and only then does tapping iv_pic open
      // ReportDetailActivity.
      if (!Util.isStringEmpty(picURL)) {
        showReportPic(picURL, iv_pic, userName, reportText, reportTime);
      }
      btn_good.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
          Log.e("---boolean---", String.valueOf(Util.isStringEmpty(loginManager.getLoginEmail())));
          // A guest gets a toast, is sent to LoginActivity, and this screen closes. A logged-in
          // user gets a new HookTreadManager tied to this button and count view, which sends
          // action "1" with text built as userName + roadName + " " + reportText, for example
          // "u1Main Rd jam".
          if (!Util.isStringEmpty(loginManager.getLoginEmail())) {
            hookTreadManager = new HookTreadManager(ReportDetailNewActivity.this, btn_good, ID,
                tv_goodnum);
            String tempString = userName + roadName + " " + reportText;
            hookTreadManager.hookAndTread(ID, loginManager.getLoginEmail(), "1", tempString);
          } else {
            Toast.makeText(mContext, "只有智行会员才可以点赞哦！", Toast.LENGTH_LONG).show();
            startActivity(new Intent(ReportDetailNewActivity.this, LoginActivity.class));
            finish();
          }
        }

      });
      // The share text receives the road name and report text, joined by a space, through the
      // reportText parameter.
      setListener(picURL, userName, roadName + " " + reportText, reportTime);
    }

  }

  private void initView() {
    // 获取Dialog布局
    Window dialogWindow = getWindow();
    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
    // 设置Dialog在屏幕左上
    dialogWindow.setGravity(Gravity.LEFT | Gravity.TOP);
    // Full width and content height make the top-left window span the top of the screen as a
    // panel.
    lp.width = WindowManager.LayoutParams.FILL_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    dialogWindow.setAttributes(lp);

    rl_parent = (RelativeLayout) findViewById(R.id.rl_parent);
    tvReportText = (TextView) findViewById(R.id.tv_reportText);
    tvReportUser = (TextView) findViewById(R.id.tv_reportUser);
    tvReportTime = (TextView) findViewById(R.id.tv_reportTime);
    tv_location = (TextView) findViewById(R.id.tv_location);
    tv_distance = (TextView) findViewById(R.id.tv_distance);
    btn_good = (Button) findViewById(R.id.btn_good);
    tv_goodnum = (TextView) findViewById(R.id.tv_goodnum);
    iv_pic = (ImageView) findViewById(R.id.iv_pic);
    img_share = (ImageView) findViewById(R.id.img_share);
  }

  /**
   * Overload of the no-argument setListener. This one wires only the share icon and captures the
   * report values as setData passes them.
   */
  private void setListener(final String picURL, final String userName, final String reportText,
      final String reportTime) {
    if (img_share != null) {
      img_share.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.d(TAG, "---上报详情  分享按钮点击---");
          ShareContent picContent = new ShareContent();
          picContent.setContent("会员“" + userName + "”" + reportTime + "上报：" + reportText + " 来自#"
              + getString(R.string.app_name) + "#客户端！@示例交通在线 @示例网 @"
              + userName + " 下载地址：");
          picContent.setTitle("欢迎访问" + getString(R.string.app_name));
          picContent.setUrl("http://www.traffic-app.example/wap/");
          // The shared image is the original file under trafficreports, while showReportPic
          // displays the "_l" variant: "a/b.jpg" is shared as .../trafficreports/a/b.jpg.
          if (!Util.isStringEmpty(picURL)) {
            picContent
                .setImageUrl(new StringBuilder()
                    .append(Variable.SERVER_SOFT_URL)
                    .append("/norvitia_app/trafficreports/")
                    .append(picURL)
                    .toString());
          }
          BaiduShareActivity baiduShare = new BaiduShareActivity(ReportDetailNewActivity.this);

          baiduShare.pic_share_theme_style(picContent);
          StatService.onEvent(ReportDetailNewActivity.this, "InfoShared", "智行会员");
        }
      });
    }
  }

  /**
   * 显示上报图片
   *
   * @param picURL 图片地址
   * @param iv_pic 图片显示控件
   */
  private void showReportPic(final String picURL, final ImageView iv_pic, final String userName,
      final String reportText, final String reportTime) {
    // picURL must contain '.'. Otherwise lastIndexOf gives -1 and substring throws. Example:
    // "a/b.jpg" loads "<SERVER_SOFT_URL>/norvitia_app/trafficreports/a/b_l.jpg".
    String urlSuffix = picURL.substring(picURL.lastIndexOf("."));// 获取后缀名
    String urlRrefix = picURL.substring(0, picURL.lastIndexOf("."));
    String tempURL = Variable.SERVER_SOFT_URL + "/norvitia_app/trafficreports/" + urlRrefix + "_l"
        + urlSuffix;
    // The callback sets whatever drawable AsyncImageLoader delivers, replacing the type icon that
    // setData set.
    asyncImageLoader.loadDrawable(tempURL, new AsyncImageLoader.ImageCallback() {
      @Override
      public void imageLoaded(Drawable imageDrawable, String imgUrlTemString) {
        iv_pic.setImageDrawable(imageDrawable);
      }
    });

    // Opens ReportDetailActivity with the picture name and report texts, then finishes this
    // activity so Back does not return to it.
    iv_pic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 赋值
        Intent intent = new Intent();
        intent.putExtra("PICURL", picURL);
        intent.putExtra("userName", userName);
        intent.putExtra("reportText", reportText);
        intent.putExtra("reportTime", reportTime);
        intent.setClass(ReportDetailNewActivity.this, ReportDetailActivity.class);
        startActivity(intent);
        finish();
      }
    });
  }

  /**
   * Empty public handler with the signature that an android:onClick layout attribute requires;
   * calling it does nothing.
   */
  public void onClickNull(View v) {

  }

  /**
   * Tapping the RelativeLayout found in initView closes the details screen.
   */
  private void setListener() {
    rl_parent.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
