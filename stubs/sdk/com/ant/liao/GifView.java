// Stand-in for the GifView widget library (com.ant.liao): an ImageView that shows the given
// drawable resource as a still picture instead of playing a GIF.
package com.ant.liao;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifView extends ImageView {

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setGifImage(int resId) {
		setImageResource(resId);
	}
}
