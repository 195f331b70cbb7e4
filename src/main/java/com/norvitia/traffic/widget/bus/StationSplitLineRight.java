/*
 * Right-hand mirror of the left connector. After the parent constructor has inflated its layout,
 * the right layout is inflated into the same view. Its icon and line are held in private fields
 * that hide the parent's, so setCarVisible and setLineColor act on the right-hand pieces.
 * setPaddingRight places the view with a right margin and sets the background colour resource.
 */
package com.norvitia.traffic.widget.bus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvitia.traffic.R;
import com.norvitia.traffic.fusion.FusionCode;

public class StationSplitLineRight extends StationSplitLine {
    private ImageView img_stationline;
    private View view_line;
    private String TAG = StationSplitLineRight.class.getSimpleName();

    /**
     * Leaves both fields null, so the setters need the attribute constructor.
     */
    public StationSplitLineRight(Context context) {
        super(context);
    }

    public StationSplitLineRight(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.bus_station_item_line_right,
                this, true);
        img_stationline = (ImageView) root
                .findViewById(R.id.img_stationline_right);
        view_line = root.findViewById(R.id.view_line_right);
        int padWidth = FusionCode.deviceWidth / 9;
    }

    @Override
    public void setCarVisible(Boolean visible) {
        if (visible) {
            img_stationline.setVisibility(View.VISIBLE);
        } else {
            img_stationline.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void setLineColor(int color) {
        view_line.setBackgroundColor(color);
    }

    @SuppressLint("ResourceAsColor")
    public void setPaddingRight(int paddingright) {
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setBackgroundResource(R.color.bg_color);
        // Only the right margin is set. For example, setPaddingRight(40) gives margins (0, 0, 40,
        // 0) in pixels under WRAP_CONTENT width and height.
        mLayoutParams.setMargins(0, 0, paddingright, 0);
        this.setLayoutParams(mLayoutParams);
    }

}
