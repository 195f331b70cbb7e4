// Stand-in for the Baidu map SDK's BitmapDescriptor (map renderer): the picture of a marker.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
	Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * 释放图片；之后用它的覆盖物不再显示图片
	 */
	public void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
}
