/*
 * Hides the soft keyboard for the window that holds the given view.
 */
package com.norvitia.traffic.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 输入法工具类
 */
public class InputMethodUtil {

	/**
	 * 隐藏软键盘
	 * @param view 当前获得输入焦点的控件
	 */
	public static void hiddenImputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
