/*
 * A connector segment between bus stations: a coloured line view and an optional car icon, both
 * taken from an inflated layout. Callers set its colour, show or hide the car, and size it with
 * LinearLayout parameters, which a LinearLayout parent reads.
 */
package com.norvitia.traffic.widget.bus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norvitia.traffic.R;

public class StationSplitLine extends RelativeLayout {
    private ImageView img_stationline;
    private View view_line;
    private String TAG = StationSplitLine.class.getSimpleName();

    /**
     * Inflates nothing, so img_stationline and view_line stay null and the setters below work only
     * on instances built by the two-argument constructor.
     */
    public StationSplitLine(Context context) {
        super(context);
    }

    public StationSplitLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.bus_station_item_line, this, true);
        img_stationline = (ImageView) root.findViewById(R.id.img_stationline);
        view_line = root.findViewById(R.id.view_line);
    }

    /**
     * 是否显示小车
     * 
     * @param visible
     */
    public void setCarVisible(Boolean visible) {
        // Hiding uses INVISIBLE rather than GONE, so the icon keeps its space in the layout. A
        // null Boolean throws on unboxing.
        if (visible) {
            img_stationline.setVisibility(View.VISIBLE);
        } else {
            img_stationline.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 设置线段颜色
     * 
     * @param color
     */
    public void setLineColor(int color) {
        view_line.setBackgroundColor(color);
    }

    /**
     * 设置线段的宽和高
     * 
     * @param width
     * @param height
     */
    public void setLayoutParams(int width, int height) {
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(width, height);
        this.setLayoutParams(mLayoutParams);
    }
}
