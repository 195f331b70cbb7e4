// Stand-in for the Baidu map SDK's MapViewLayoutParams (map renderer): places a view added to a
// MapView; alignX and alignY are android.view.Gravity values (e.g. 16 = CENTER_VERTICAL).
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapViewLayoutParams extends FrameLayout.LayoutParams {

	MapViewLayoutParams(int width, int height, int gravity) {
		super(width, height, gravity);
	}

	public static class Builder {
		private int alignX = Gravity.CENTER_HORIZONTAL;
		private int alignY = Gravity.CENTER_VERTICAL;
		private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
		private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(width, height, alignX | alignY);
		}
	}
}
