/*
 * Shows a titled dialog whose view holds an image downloaded from a URL. The constructor inflates
 * the layout, starts a background thread that sleeps five seconds, and asks ArcGisRequest to fetch
 * the picture, handing it picHandler. It then builds and shows a separate AlertDialog through a
 * Builder. When picHandler receives message 303, it decodes the bytes, sets them as the image
 * background and dismisses the caller's ProgressDialog. msgimg and pd are therefore state shared
 * between the constructor and the handler.
 */
package com.norvitia.traffic.widget.trafficview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.service.request.ArcGisRequest;

public class VedioPointAlertDialog extends AlertDialog {

    private AlertDialog mAlertDialog;
    private ProgressDialog pd;
    private Context context;


    public VedioPointAlertDialog(Context context) {
        super(context);
    }

    /**
     * pd must be non-null, because getData calls pd.setCancelable and picHandler later dismisses
     * it.
     */
    public VedioPointAlertDialog(Context context,ProgressDialog pd,String title,String picurl) {
        super(context);
        this.context = context;
        this.pd = pd;
        LayoutInflater factory = LayoutInflater.from(context);
        final View msgshow = factory.inflate(R.layout.dialogmsg,null);
        // msgimg is assigned before getPic starts the request, because picHandler writes into it
        // when the bytes arrive.
        msgimg = (ImageView)msgshow.findViewById(R.id.msgimg);
        getData();
        getPic(picurl);
        if(null == mAlertDialog || !mAlertDialog.isShowing()){
            Log.d("ArcGISMapActivity","mAlertDialog_onClick");
            mAlertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(msgshow)
                    .setPositiveButton("播放视频", new DialogInterface.OnClickListener() {// 设置确定按钮
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() { // 设置取消按钮
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            // The dialog on screen is mAlertDialog, built by the Builder; the constructor does not
            // show this instance itself.
            mAlertDialog.setCanceledOnTouchOutside(false);

        }
    }
    private void getPic(String picurl){
        Log.v("pic = ", "pic = "+picurl);
        ArcGisRequest arcGisRequest = new ArcGisRequest();
        arcGisRequest.getPic(picHandler,picurl);

    }
    ImageView msgimg;
    /**
     * Created as a field, so it binds to the looper of the thread constructing the dialog and
     * handles messages there; only what == 303 does any work.
     */
    private Handler picHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            Object object = msg.obj;

            switch (what) {
                // picture bytes loaded
                case 303:
                    // obj is taken as the raw image bytes; a null obj throws at bis.length.
                    byte[] bis = (byte[]) object;
                    Bitmap bitmap = null;
                    bitmap = BitmapFactory.decodeByteArray(bis, 0, bis.length);
                    Drawable d = new BitmapDrawable(bitmap);
                    msgimg.setBackgroundDrawable(d);
                    pd.dismiss();
                    break;
                default:
                    break;
            }
        }
    };
    private void getData() {
        new Thread(new Runnable() {
            public void run() {
                spandTimeMethod();
                // Sends what = 0 after the sleep, which picHandler's switch routes to its default
                // branch.
                picHandler.sendEmptyMessage(0);
            }
            private void spandTimeMethod() {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        pd.setCancelable(true);
    }

}
