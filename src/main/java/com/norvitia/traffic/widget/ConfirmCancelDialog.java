/*
 * A two-button confirmation dialog built from confirm_cancel_dialog, with a title, an optional
 * content text and confirm/cancel buttons. Both constructors inflate the layout, set it as the
 * content view, then look up the views and wire cancel to dismiss. Callers then set the title,
 * content and listeners before showing it. Confirm does nothing until setConfirmListener attaches
 * a handler.
 */
package com.norvitia.traffic.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.Util;

public class ConfirmCancelDialog extends Dialog {

    private Context mContext;
    private View convertView;
    private TextView titleTV, contentTV;
    private Button confirmBtn, cancelBtn;

    public ConfirmCancelDialog(Context context) {
        super(context);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.confirm_cancel_dialog, null);
        setContentView(convertView);
        // initView must run after setContentView because it finds its views in convertView, and
        // every setter below uses the fields it fills.
        initView();
    }

    public ConfirmCancelDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.confirm_cancel_dialog, null);
        setContentView(convertView);
        initView();
    }

    private void initView() {
        titleTV = (TextView) convertView.findViewById(R.id.title_tv);
        contentTV = (TextView) convertView.findViewById(R.id.content_tv);
        cancelBtn = (Button) convertView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmBtn = (Button) convertView.findViewById(R.id.confirm_btn);
    }

    public void setConfirmListener(View.OnClickListener onClickListener) {
        confirmBtn.setOnClickListener(onClickListener);
    }

    /**
     * This replaces the default dismiss handler, so the listener passed here must call dismiss
     * itself if the dialog should close.
     */
    public void setCancelListener(View.OnClickListener onClickListener) {
        cancelBtn.setOnClickListener(onClickListener);
    }

    /**
     * An empty or null content, as judged by Util.isStringEmpty, hides both the text and the
     * divider above it; otherwise both are shown again. The text is set in either case.
     */
    public void setContent(String content) {
        if (Util.isStringEmpty(content)) {
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
            contentTV.setVisibility(View.GONE);
        }
        else {
            convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            contentTV.setVisibility(View.VISIBLE);
        }
        contentTV.setText(content);
    }

    /**
     * Null is mapped to an empty string, so an earlier title is cleared rather than kept.
     */
    public void setTitle(String title) {
        if (title == null)
            titleTV.setText("");
        else
            titleTV.setText(title);
    }
}
