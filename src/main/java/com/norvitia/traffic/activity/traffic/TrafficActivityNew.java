/*
 * Shows a traffic sketch map whose road segments come from broadcasts, with drag and pinch-zoom on
 * the image. While the activity is resumed, a receiver accepts only broadcasts newer than the last
 * one it took. getData turns each received row into a string map in trafficList, and setData
 * reloads the base picture and draws the segments on it through drawPic and creatBitmap. setData
 * then saves the picture to a file and shows it. Touches rebuild a shared Matrix from savedMatrix,
 * prev, mid and dist, and CheckView and center then pull it back inside the scale limits and the
 * layout area.
 */
package com.norvitia.traffic.activity.traffic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.baidu.sharesdk.ShareContent;
import com.norvitia.traffic.R;
import com.norvitia.traffic.activity.base.BaseActivity;
import com.norvitia.traffic.fusion.FusionCode;
import com.norvitia.traffic.service.request.TrafficRequest;
import com.norvitia.traffic.util.BitmapUtil;
import com.norvitia.traffic.util.SharePreferencesSettings;
import com.norvitia.traffic.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description 路况页面
 */
public class TrafficActivityNew extends BaseActivity implements View.OnTouchListener {

    /**
     * Log tag taken from the runtime class name.
     */
    private String TAG = this.getClass().getSimpleName();
    /**
     * Action of the traffic broadcast that mBroadcastReceiver listens for while the activity is
     * resumed.
     */
    public static final String ACTION_TRAFFIC_INFO = "com.norvitia.traffic.data.trafficInfo";

    private TextView titleTextView = null;
    private Button btnMap = null;
    private Button btnShare = null;

    public RelativeLayout traffic_new_Layout = null;

    /* 道路线段集合 */
    int oom = 0;
    /**
     * Segments ready for drawing, keyed left_x, left_y, right_x, right_y, color, ROADNAME and
     * SPEED, all as strings.
     */
    List<Map<String, String>> trafficList = new ArrayList<Map<String, String>>();
    /**
     * Raw rows from the last accepted broadcast; the receiver replaces this reference with the
     * broadcast's own list.
     */
    List<Map<String, Object>> tmpList = new ArrayList<Map<String, Object>>();

    TrafficRequest request = new TrafficRequest();

    /**
     * Gets "、" plus the road name appended for every "A" segment that getData reads, and is never
     * reset, so names pile up across broadcasts.
     */
    private String shareRoadName = "";

    /**
     * 定义图片
     */
    Bitmap bitmap;

    /**
     * 图片控件
     */
    ImageView imgView;

    /**
     * 定义屏幕参数
     */
    DisplayMetrics dm;

    // These matrices will be used to move and zoom image
    Matrix matrix = new Matrix();
    /**
     * Snapshot of matrix taken when a gesture starts; each move rebuilds matrix from it, so
     * changes are measured from the gesture start and do not add up.
     */
    Matrix savedMatrix = new Matrix();

    /**
     * Area the image is fitted and centred in: full screen width and four fifths of screen height,
     * set in initView.
     */
    int layoutWidth = 0;
    int layoutHeight = 0;
    /**
     * Start value only; minZoom replaces it before it is first used.
     */
    float minScaleR = 1.16f;// 最小缩放比例

    static final float MAX_SCALE = 3f;// 最大缩放比例

    // We can be in one of these 3 states
    static final int NONE = 0;
    /**
     * Touch states: DRAG after one finger goes down, ZOOM after a second finger more than 10 px
     * away, NONE otherwise.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;
    int mode = NONE;

    // Remember some things for zooming
    PointF prev = new PointF();
    /**
     * prev is the first finger's down point, mid the midpoint of the two fingers, and dist their
     * spacing when the second finger went down.
     */
    PointF mid = new PointF();
    float dist = 1f;

    /**
     * 地图类型
     */
    String mapTag;
    /**
     * 控制临界点
     */
    static Boolean ZOOM_STATE = true;

    /**
     * Title, layout, views and listeners are set up in that order; setListener needs the views
     * that initView looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置页面标题
        activityTitle = getString(R.string.title_traffic);
        // 加载布局文件
        setContentView(R.layout.traffic_new);
        // 初始控件上数据
        initView();
        // 设置基本侦听
        setListener();
    }

    /**
     * Registering here and unregistering in onPause keep the two calls paired, so traffic updates
     * are only handled while the page is in the foreground.
     */
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "--- onResume ---");
        IntentFilter filter = new IntentFilter(ACTION_TRAFFIC_INFO);
        // 只接收本应用(TrafficDataService)发出的路况广播；不导出的接收器从Android 14起才收得到粘性广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, filter);
        }
        /**
         * 百度统计
         **/
        StatService.onResume(this);
    }

    /**
     * Must match the registration in onResume; unregistering a receiver that is not registered
     * throws IllegalArgumentException.
     */
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "--- onPause ---");
        unregisterReceiver(mBroadcastReceiver);
        /**
         * 百度统计
         **/
        StatService.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();// 销毁一个Bitmap实例后，应该置成null，并且让垃圾回收器去执行gc操作
            bitmap = null;
            System.gc();
        }
    }

    /**
     * initView 初始控件上数据
     */
    private void initView() {

        // The share button is hidden and the map button is shown with the label "地图".
        showTop("路况简图", "");
        btnMap = (Button) findViewById(R.id.btnMap);
        btnMap.setVisibility(View.VISIBLE);
        btnMap.setText("地图");
        btnShare = (Button) findViewById(R.id.btnShare);
        btnShare.setVisibility(View.GONE);

        imgView = (ImageView) findViewById(R.id.image_traffic);// 路况图片

        // Get the dimensions of the View
        dm = new DisplayMetrics();
        // Screen size in pixels fixes the layout area that the zoom limits and centring work
        // against.
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        layoutWidth = dm.widthPixels;
        // For example, a 1080x1920 screen gives a 1080x1536 area.
        layoutHeight = dm.heightPixels * 4 / 5;// 约束宽度和高度，高度取4/5
        /* 加载路况图片 */
        bitmap = initBitmap();
        // Without a base picture nothing can be drawn, so the page closes. Otherwise the minimum
        // scale is computed first, because layoutToCenter and CheckView use it.
        if (bitmap == null) {
            Log.e(TAG, "PicThread initBitmap error");
            this.finish();
        } else {
            minZoom();
            layoutToCenter();
            CheckView();
            center();
        }
    }

    /**
     * 设置基本侦听
     */
    public void setListener() {
        // Touches on the image drive the drag and zoom matrix in onTouch.
        imgView.setOnTouchListener(this);
        btnMap.setOnClickListener(new View.OnClickListener() {
            // 跳转至地图页面
            public void onClick(View arg0) {
                // Stores the "gis" map type, then finishes this page so Back does not return to
                // it.
                SharePreferencesSettings.setStringValue(TrafficActivityNew.this, "mapType", "gis");
                Intent intents = new Intent(TrafficActivityNew.this, TrafficMapActivity.class);
                startActivity(intents);
                finish();
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Hour and minute are not zero-padded, so 9:05 becomes "[9时5分南京市区路况] ".
                Time t = new Time();
                t.setToNow();
                int hour = t.hour;
                int minute = t.minute;
                ShareContent picContent = new ShareContent();
                picContent.setContent("[" + hour + "时" + minute + "分"

                + "南京市区路况" + "] " + getString(R.string.share_str));
                picContent.setTitle("欢迎访问" + getString(R.string.app_name));
                picContent.addImageByLocalUrl(FusionCode.SDCARD_FILE_PATH + "/traffic.png");
                pic_share_theme_style(picContent);
                /**
                 * 百度统计分享事件
                 **/
                StatService.onEvent(TrafficActivityNew.this, "InfoShared", "路况简图");
            }
        });
    }

    /**
     * 跳转至电子地图页面
     */
    public void jumpToGisMap() {
        // REORDER_TO_FRONT brings an existing TrafficMapActivity to the front instead of stacking
        // a new one, and the "front" extra names this page as the caller.
        Intent in = new Intent();
        in.setClass(this, TrafficMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("front", "TrafficActivity");
        in.putExtras(bundle);
        in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.startActivity(in);
    }

    /**
     * initBitmap 加载路况底图
     * 
     * @return 可修改的底图，加载失败时为null
     */
    public Bitmap initBitmap() {
        Bitmap bitmap = null;
        try {
            // The copy is mutable ARGB_8888 so that creatBitmap can draw on it with a Canvas. An
            // OutOfMemoryError or any exception calls exit() and null is returned.
            bitmap = BitmapUtil.getBitmapFromFile(this, 1030, 779).copy(Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError oom) {
            Log.e(TAG, "---Loading base traffic picture OOM---");
            oom.printStackTrace();
            exit();
        } catch (Exception e) {
            Log.e(TAG, "---Loading base traffic picture fail...---");
            e.printStackTrace();
            exit();
        }
        return bitmap;
    }

    /**
     * setData 赋值
     */
    private void setData() {
        // A fresh base picture is loaded first so that new segments are not drawn over the
        // previous ones; drawPic then draws onto that same field.
        bitmap = initBitmap();
        bitmap = drawPic(this);// 画图
        if (bitmap == null) {
            Log.e(TAG, "setData drawPic error");
        } else {
            imgView.setImageBitmap(bitmap);
        }
    }

    /**
     * getData 获取数据
     */
    private void getData() {
        /* 遍历list集合，获取每一个点信息 */
        if ((!tmpList.isEmpty())) {
            /* 清空线段集合 */
            trafficList.clear();
            // An empty tmpList skips this loop and leaves the previous trafficList as it is. A
            // missing SPEED throws NullPointerException, and a non-string value in the other keys
            // throws ClassCastException.
            for (int i = 0; i < tmpList.size(); i++) {
                Map<String, String> m = new HashMap<String, String>();
                Map<String, Object> tmpm = tmpList.get(i);
                String left_x = (String) tmpm.get("LEFT_X");
                String left_y = (String) tmpm.get("LEFT_Y");
                String right_x = (String) tmpm.get("RIGHT_X");
                String right_y = (String) tmpm.get("RIGHT_Y");
                String color = (String) tmpm.get("ROAD_CONDITION");
                String roadName = (String) tmpm.get("ROADNAME");
                String textSpeed = tmpm.get("SPEED").toString();
                m.put("left_x", left_x);
                m.put("left_y", left_y);
                m.put("right_x", right_x);
                m.put("right_y", right_y);
                m.put("color", color);
                m.put("ROADNAME", roadName);
                m.put("SPEED", textSpeed);
                trafficList.add(m);

                if ("A".equals(color)) {// 严重拥堵
                    shareRoadName = shareRoadName + "、" + roadName;
                }
            }
        }
    }

    /**
     * onTouch 触摸事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 放大缩小时参考event.getAction() & MotionEvent.ACTION_MASK
        int tmpAction = event.getAction();

        // Tap detection runs before the switch, because ACTION_DOWN below overwrites prev. A
        // release less than 6 px sideways from the down point counts as a tap.
        if (tmpAction == MotionEvent.ACTION_UP) {
            int temp = (int) (event.getX() - prev.x);
            Log.d(TAG, "---dragX up is---" + temp);
            if (Math.abs(temp) < 6) {
                Log.d(TAG, "---clickCount is---" + clickCount);
                // A third tap starts a new pair; taps at 1000 ms and 1400 ms make a double tap
                // (400 ≤ 500), while a gap of 600 ms just resets the count.
                if (clickCount >= 2) {
                    clickCount = 0;
                    clickFirst = 0;
                    clickSecond = 0;
                }
                clickCount++;

                if (clickCount == 1) {
                    clickFirst = System.currentTimeMillis();
                } else if (clickCount == 2) {
                    clickSecond = System.currentTimeMillis();
                    if (clickSecond - clickFirst <= 500) {
                        clickCount = 0;
                        clickFirst = 0;
                        clickSecond = 0;
                        Log.d(TAG, "---imageView 的双击事件---");
                    } else {
                        clickCount = 0;
                        clickFirst = 0;
                        clickSecond = 0;
                    }
                }
            }
        }

        switch (tmpAction & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // The matrix is snapshotted and the down point recorded; dragX and dragY come out as 0
            // here because prev was just set to this same point.
            savedMatrix.set(matrix);
            prev.set(event.getX(), event.getY());
            mode = DRAG;
            dragX = event.getX() - prev.x;
            dragY = event.getY() - prev.y;
            break;
        // 如果有两个触摸点触摸，则进行缩放动作
        case MotionEvent.ACTION_POINTER_DOWN:
            // Needs two pointers, which ACTION_POINTER_DOWN guarantees. Fingers 10 px apart or
            // closer cancel the gesture (NONE) rather than zooming.
            dist = spacing(event);
            // If the distance is greater than 10, treat as zoom, 如果连续两点距离大于10，则判定为多点模式
            if (spacing(event) > 10f) {
                savedMatrix.set(matrix);
                midPoint(mid, event);
                mode = ZOOM;
            } else {
                mode = NONE;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            mode = NONE;
            break;
        case MotionEvent.ACTION_MOVE:
            // 平移,拖动图片
            if (mode == DRAG) {
                dragX = event.getX() - prev.x;
                dragY = event.getY() - prev.y;
                matrix.set(savedMatrix);
                // The translation is the total offset since ACTION_DOWN, applied to the snapshot.
                matrix.postTranslate(event.getX() - prev.x, event.getY() - prev.y);
            }
            // 放大,缩小图片
            else if (mode == ZOOM) {
                float newDist = spacing(event);
                // 如果连续两点距离大于10，则判定为多点模式
                if (newDist > 10f && ZOOM_STATE) {
                    dragX = mid.x;
                    dragY = mid.y;
                    matrix.set(savedMatrix);
                    // The scale is relative to the spacing at gesture start; fingers 100 px apart
                    // growing to 150 px scale the snapshot by 1.5 about their first midpoint.
                    float tScale = newDist / dist;
                    matrix.postScale(tScale, tScale, mid.x, mid.y);
                }
            }
            break;
        }
        // 限制缩放和平移
        CheckView();
        imgView.setImageMatrix(matrix);
        return true;
    }

    /**
     * CheckView 合法值检查
     */
    private void CheckView() {
        if (bitmap == null) {
            Log.e(TAG, "CheckView bitmap == null error");
            return;
        }
        // 计算出当前的比例，用于处理超出临界值（最大和最小）
        float p[] = new float[9];
        // p[0] is the matrix's horizontal scale factor.
        matrix.getValues(p);
        /* 缩放模式 */
        if (mode == ZOOM) {
            // At or below the minimum, the matrix is reset to the start view that layoutToCenter
            // builds, instead of being clamped to the gesture's own position.
            if (p[0] <= minScaleR) {
                Log.d(TAG, "---ZOOM---到最小比例");
                isBig = false;

                float width = bitmap.getWidth();
                float height = bitmap.getHeight();
                if (dragX == 0.0 && dragY == 0.0) {
                    dragX = -(width / 3);
                    dragY = -(height / 10);
                }
                matrix.setScale(minScaleR, minScaleR);
                matrix.preTranslate(-(width / 3), -(height / 10));
                imgView.setImageMatrix(matrix);
            } else if (p[0] > MAX_SCALE) {
                isBig = true;
                matrix.set(savedMatrix);
                center();
            }
        } else if (mode == DRAG) {
            // In NONE mode nothing is corrected, so the call from initView has no effect.
            center();
        }
    }

    /**
     * 缩放初始化
     */
    private void minZoom() {
        // For example, a 1080x1536 area and a 1030x779 picture give min(1.0485, 1.972) / 0.45 ≈
        // 2.33. Only a result below 1 is applied here, and layoutToCenter's setScale replaces it
        // anyway.
        minScaleR = Math.min((float) layoutWidth / (float) bitmap.getWidth(), (float) layoutHeight / (float) bitmap.getHeight());
        minScaleR = minScaleR / 0.45f;
        if (minScaleR < 1.0) {
            matrix.postScale(minScaleR, minScaleR);
        }
    }

    /**
     * 图片移动时，自居中
     */
    private void center() {
        center(true, true);
    }

    /**
     * 图片移动时，自居中
     */
    protected void center(boolean horizontal, boolean vertical) {
        Matrix m = new Matrix();
        m.set(matrix);
        // Maps the picture bounds through the current matrix to get its on-screen rectangle.
        RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(rect);

        float height = rect.height();
        float width = rect.width();

        float deltaX = 0, deltaY = 0;

        if (vertical) {
            // 图片小于屏幕大小，则居中显示。大于屏幕，上方留空则往上移，下方留空则往下移
            int screenHeight = layoutHeight;// 注意此处的屏幕高度使用layoutHeight
            if (height < screenHeight) {
                // A picture shorter than the area is centred; otherwise a gap at the top moves it
                // up, and a gap at the bottom moves its bottom to the ImageView's measured height.
                deltaY = (screenHeight - height) / 2 - rect.top;
            } else if (rect.top > 0) {
                deltaY = -rect.top;
            } else if (rect.bottom < screenHeight) {
                deltaY = imgView.getHeight() - rect.bottom;
            }
        }

        if (horizontal) {
            int screenWidth = layoutWidth;// 注意此处的屏幕宽度使用layoutWidth
            if (width < screenWidth) {
                // For example, a mapped width of 800 with left at 50 on a 1080 area gives deltaX =
                // 140 - 50 = 90.
                deltaX = (screenWidth - width) / 2 - rect.left;
            } else if (rect.left > 0) {
                deltaX = -rect.left;
            } else if (rect.right < screenWidth) {
                deltaX = screenWidth - rect.right;
            }
        }
        matrix.postTranslate(deltaX, deltaY);
    }

    /**
     * layoutToCenter 调整正图至当前layout中心区域
     */
    public void layoutToCenter() {
        float width = bitmap.getWidth();// 获取图像长宽
        float height = bitmap.getHeight();
        // setScale replaces the whole matrix. preTranslate shifts in picture coordinates before
        // scaling, so at scale 2.33 a 1030 px wide picture moves about 343 × 2.33 ≈ 800 screen px
        // to the left.
        matrix.setScale(minScaleR, minScaleR);
        matrix.preTranslate(-(width / 3), -(height / 10));// 前处理，将图片移出屏幕范围
        imgView.setImageMatrix(matrix);
    }

    float dragX, dragY;
    long btnMapClickFirst = 0, btnMapClickSecond = 0;
    final long btnMapTIME_USED = 500;

    /**
     * True once the view is zoomed to or past the maximum; magnifyOrReduce toggles it.
     */
    Boolean isBig = false;

    /**
     * Tap state for the double-tap check in onTouch.
     */
    int clickCount = 0;
    long clickFirst = 0, clickSecond = 0;

    /**
     * magnifyOrReduce 图片放大缩小
     */
    public void magnifyOrReduce() {
        Log.e(TAG, "--- isBig state is---" + isBig);
        if (isBig) {
            isBig = false;
            float width = bitmap.getWidth();// 获取图像长宽
            float height = bitmap.getHeight();
            // postScale multiplies the current scale instead of setting it, so the result depends
            // on the zoom level when this is called.
            matrix.postScale(minScaleR, minScaleR); // 长和宽放大缩小的比例
            matrix.preTranslate(-(width / 3), -(height / 10));// 前处理，将图片移出屏幕范围
            imgView.setImageMatrix(matrix);
        } else {
            isBig = true;
            matrix.postScale(MAX_SCALE, MAX_SCALE);
            center();
        }
    }

    /**
     * 计算两点之间距离
     * 
     * @param event
     * @return
     */
    private float spacing(MotionEvent event) {
        // Distance between pointer 0 and pointer 1; the event must carry at least two pointers.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * 2点的中心点
     * 
     * @param point
     * @param event
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Writes the result into the given point so that no new object is created during touch
        // handling.
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * drawPic 画点(画线)
     */
    public Bitmap drawPic(Context context) {

        // A parse or drawing exception calls exit() and returns null.
        Bitmap bmp = null;
        try {
            bmp = creatBitmap(context);

        } catch (Exception e) {
            Log.e(TAG, "---created traffic picture fail...---");
            e.printStackTrace();
            exit();
        }

        return bmp;
    }

    /**
     * creatBitmap 创建道路
     * 
     * @param context
     * @return
     */
    private Bitmap creatBitmap(Context context) {
        Bitmap bmp = null;
        if (bitmap == null) {
            Log.e(TAG, "creatBitmap error");
            return bmp;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // These options are built but never passed to a decode call.
        options.inPurgeable = true;

        bmp = bitmap;
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Counts drawing passes.
        oom++;
        /** 整体思路为画点时，一倍画，设置时整体放大。 **/
        /* cc为变动因子，以现有背景图宽度1030为基准 */
        float cc = w / 1030f;
        Canvas canvasTemp = new Canvas(bmp);
        canvasTemp.drawColor(Color.TRANSPARENT);// 设置画布的背景色
        Paint p = new Paint();// 创建画笔
        p.setAntiAlias(true);
        p.setTextSize(25);// 设置字体大小
        p.setStrokeWidth(5);
        // The picture is drawn onto its own canvas; the segments and text are drawn straight into
        // bmp, which is the field bitmap itself.
        canvasTemp.drawBitmap(bmp, 0, 0, p);
        /* 线段不为空时在计算 */
        if (!(trafficList.isEmpty())) {
            Log.i("GalleryAdapter", "Total lines = " + trafficList.size());
            int countofValidLines = 0;
            for (int i = 0; i < trafficList.size(); i++) {
                boolean needToDrawLine = true;
                Map<String, String> m = trafficList.get(i);
                String color = m.get("color");
                // A code other than A, B, C or Z keeps the previous segment's colour, or the
                // default black for the first segment.
                if ("A".equals(color)) {
                    /* 严重拥堵颜色 */
                    p.setColor(Color.RED);
                } else if ("B".equals(color)) {
                    /* 中 轻度拥堵 */
                    p.setColor(Color.YELLOW);
                } else if ("C".equals(color)) {
                    /* 良好 */
                    p.setColor(Color.GREEN);
                } else if ("Z".equals(color)) {
                    needToDrawLine = false; // 不显示线段
                }
                if (needToDrawLine) {
                    // 画点
                    int left_x = 0;
                    int left_y = 0;
                    int right_x = 0;
                    int right_y = 0;
                    /* 左端点取值 */
                    if (!(null == m.get("left_x")) && !("".equals(m.get("left_x")))) {
                        left_x = Integer.parseInt((String) m.get("left_x"));
                    }
                    if (!(null == m.get("left_y")) && !("".equals(m.get("left_y")))) {
                        left_y = Integer.parseInt((String) m.get("left_y"));
                    }
                    /* 右端点取值 */
                    if (!(null == m.get("right_x")) && !("".equals(m.get("right_x")))) {
                        right_x = Integer.parseInt((String) m.get("right_x"));
                    }
                    if (!(null == m.get("right_y")) && !("".equals(m.get("right_y")))) {
                        right_y = Integer.parseInt((String) m.get("right_y"));
                    }
                    canvasTemp.drawLine(left_x * cc, left_y * cc, right_x * cc, right_y * cc, p);
                    countofValidLines++;
                }
            }
            Log.i("TrafficCanvas", "valid lines = " + countofValidLines);
        }
        /* 显示更新时间 */
        p.setColor(Color.WHITE);
        // White timestamp, at the paint's 25 px text size, near the top-left corner; it is the
        // draw time, not the time the data came in.
        canvasTemp.drawText("更新时间：" + Util.getDate("yyyy-MM-dd HH:mm:ss"), 15, 30, p);
        canvasTemp.save(Canvas.ALL_SAVE_FLAG);
        canvasTemp.restore();

        Log.i("TrafficCanvas", "saveMyBitmap");
        // Saves the finished picture under the name "traffic" before it is returned for display.
        BitmapUtil.saveMyBitmap("traffic", bmp);
        Log.i("TrafficCanvas", "saveMyBitmap done");
        return bmp;
    }

    /**
     * Broadcast 路况服务广播接收类
     */
    private long requestStartTime = 0;
    /**
     * Runs on the main thread while registered, so it can update the ImageView directly.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 只处理比上次更新的广播数据，旧的则丢弃
            long timeStamp = intent.getLongExtra("timeStamp", 0);
            // A missing timestamp reads as 0 and is never newer than the last one, so it is always
            // dropped. The timestamp is recorded before the null check, so a newer broadcast
            // without a list still pushes out older ones.
            if (timeStamp > requestStartTime) {
                requestStartTime = timeStamp;
                Serializable list = intent.getSerializableExtra("trafficList");
                if (list != null) {
                    tmpList.clear();
                    // clear() empties the previous list object, and then the broadcast's list
                    // replaces it.
                    tmpList = (List<Map<String, Object>>) list;
                    getData();
                    setData();
                }
            }

        }
    };

}
