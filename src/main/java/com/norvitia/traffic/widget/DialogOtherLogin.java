/*
 * A dialog pinned to the bottom of the screen with two login buttons and a cancel text, inflated
 * from dialog_other_login. Both constructors set the layout, wire the cancel text to dismiss, then
 * animate, position and size the window. The two login buttons do nothing until their setters
 * attach listeners.
 */
package com.norvitia.traffic.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.norvitia.traffic.R;

/**
 * 其他方式登录对话框
 *
 */
public class DialogOtherLogin extends Dialog {

    private Context mContext;
    private View convertView;
    private Button QQ_login_btn, sina_login_btn;
    private TextView cancel_btn;


    /**
     * The context must be an Activity, because initAnimation casts it to read the display metrics;
     * any other context type throws ClassCastException.
     */
    public DialogOtherLogin(Context context) {
        super(context);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_other_login, null);
        setContentView(convertView);
        // initView uses convertView, so setContentView must come before it, and initAnimation
        // needs the window that the Dialog constructor created.
        initView();
        initAnimation();
    }

    public DialogOtherLogin(Context context, int theme) {
        super(context, theme);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_other_login, null);
        setContentView(convertView);
        initView();
        initAnimation();
    }

    private void initView() {
        QQ_login_btn = (Button) convertView.findViewById(R.id.QQ_login_btn);
        sina_login_btn = (Button) convertView.findViewById(R.id.sina_login_btn);
        cancel_btn = (TextView) convertView.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /*************************************
     * Description: 初始化动画
     */
    private void initAnimation() {
        Window window = this.getWindow();
        window.setWindowAnimations(R.style.BottomDialogAnimation);
        window.setGravity(Gravity.BOTTOM);
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = dm.widthPixels;
        getWindow().setAttributes(lp);
    }

    //QQ登录点击事件
    public void setQQBtnOnClickListener(View.OnClickListener onClickListener) {
        QQ_login_btn.setOnClickListener(onClickListener);
    }

    //sina登录点击事件
    public void setSinaBtnOnClickListener(View.OnClickListener onClickListener) {
        sina_login_btn.setOnClickListener(onClickListener);
    }
}
