/*
 * A dialog that shows one report's time and content, taken from a Bundle. The constructor sets the
 * inherited mContext and convertView, inflates the layout, then calls initView to size the window
 * and find the two text views. initData must run after that, because it fills those views.
 */
package com.norvitia.traffic.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.norvitia.traffic.R;

public class OfficalReportDialog extends BaseDialog {
    private TextView timeTV, contentTV;
    private Bundle bundle = new Bundle();

    /**
     * bundle must be non-null and hold a "reportTime" string of at least 11 characters, or
     * initData throws. It replaces the field's default Bundle.
     */
    public OfficalReportDialog(Context context, int theme, Bundle bundle) {
        super(context, theme);
        mContext = context;
        this.bundle = bundle;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_official_report, null);
        setContentView(convertView);
        initView();
        initData();
    }

    private void initData() {
        // Drops the first 11 characters; for a "yyyy-MM-dd HH:mm:ss" value, this leaves the
        // HH:mm:ss time.
        timeTV.setText(bundle.getString("reportTime").substring(11));
        contentTV.setText(bundle.getString("reportContent"));
    }

    private void initView() {
        // mContext must be an Activity for this cast to succeed.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
        // The width is the screen width minus 30 pixels, and y is minus 30 dp converted to pixels,
        // for example -60 at density 2.0.
        lp.width = (int) (dm.widthPixels - 30);
        lp.y = -(int) (30 * dm.density);
        dialogWindow.setAttributes(lp);
        timeTV = (TextView) convertView.findViewById(R.id.time_tv);
        contentTV = (TextView) convertView.findViewById(R.id.content_tv);
    }
}
