/*
 * A dialog with two configurable buttons and a cancel text, inflated from photo_dialog.
 * Construction inflates the layout, wires cancel to dismiss, then applies full screen, bottom
 * gravity and the BottomDialogAnimation style through the inherited setters. The two main buttons
 * do nothing until the caller sets their listeners.
 */
package com.norvitia.traffic.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvitia.traffic.R;

public class PhotoDialog extends BaseDialog {

    private Context mContext;
    private View convertView;
    private Button first_btn, second_btn;
    private TextView cancel_btn;

    public PhotoDialog(Context context) {
        super(context);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_dialog, null);
        setContentView(convertView);
        // initView looks up views in convertView, so it must follow setContentView.
        initView();
    }

    public PhotoDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.photo_dialog, null);
        setContentView(convertView);
        initView();
    }

    private void initView() {
        first_btn = (Button) convertView.findViewById(R.id.first_btn);
        second_btn = (Button) convertView.findViewById(R.id.second_btn);
        cancel_btn = (TextView) convertView.findViewById(R.id.cancel_btn);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // These window settings are applied at construction, so every instance opens at the bottom
        // with the same animation.
        setFullScreen(true);
        setGravity(Gravity.BOTTOM);
        setAnimation(R.style.BottomDialogAnimation);
    }


    /**
     * This replaces any earlier listener, and the dialog stays open unless the listener dismisses
     * it.
     */
    public void setFirstBtnOnClickListener(View.OnClickListener onClickListener) {
        first_btn.setOnClickListener(onClickListener);
    }

    /**
     * As with the first button, the dialog stays open unless the listener dismisses it.
     */
    public void setSecondBtnOnClickListener(View.OnClickListener onClickListener) {
        second_btn.setOnClickListener(onClickListener);
    }
}
