package com.norvitia.traffic.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's own dialogs: keeps the context and the inflated content view for subclasses,
 * and places the dialog window (width, gravity, animation).
 */
public class BaseDialog extends Dialog implements View.OnClickListener {

	protected Context mContext;

	/** 子类填充的内容视图 */
	protected View convertView;

	public BaseDialog(Context context) {
		super(context);
		this.mContext = context;
	}

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	/**
	 * 设置对话框是否横向铺满屏幕
	 * @param fullScreen true: 窗口宽度为屏幕宽度；false: 宽度随内容
	 */
	public void setFullScreen(boolean fullScreen) {
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		if (fullScreen) {
			lp.width = getContext().getResources().getDisplayMetrics().widthPixels;
		} else {
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		}
		window.setAttributes(lp);
	}

	/**
	 * 设置对话框在屏幕中的位置，如 Gravity.BOTTOM
	 */
	public void setGravity(int gravity) {
		getWindow().setGravity(gravity);
	}

	/**
	 * 设置对话框弹出和消失的动画
	 * @param style 动画样式，如 R.style.BottomDialogAnimation
	 */
	public void setAnimation(int style) {
		getWindow().setWindowAnimations(style);
	}

	/**
	 * Subclasses register themselves as the listener of their own views and call super first.
	 * None of their layouts has a close button handled here, so the base does nothing.
	 */
	@Override
	public void onClick(View v) {
	}
}
