/*
 * A text-entry dialog built from input_dialog, with a title, an optional tag label, an edit field
 * and confirm/cancel buttons. After construction, callers set up the field through setters
 * (watcher, filter, input type, starting text) and read the trimmed text back with getContent.
 * Cancel dismisses unless setCancelListener replaces that handler.
 */
package com.norvitia.traffic.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.Util;

public class InputDialog extends Dialog {

    private Context mContext;
    private View convertView;
    private TextView titleTV, tag_txt;
    private EditText contentET;
    private Button confirmBtn, cancelBtn;

    public InputDialog(Context context) {
        super(context);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_dialog, null);
        setContentView(convertView);
        initView();
    }

    public InputDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.input_dialog, null);
        setContentView(convertView);
        initView();
    }

    /**
     * initView finds its views in convertView, so both constructors call it only after
     * setContentView.
     */
    private void initView() {
        titleTV = (TextView) convertView.findViewById(R.id.title_tv);
        contentET = (EditText) convertView.findViewById(R.id.content_edt);
        tag_txt = (TextView) convertView.findViewById(R.id.tag_txt);
        cancelBtn = (Button) convertView.findViewById(R.id.cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmBtn = (Button) convertView.findViewById(R.id.confirm_btn);
    }

    /**
     * This adds rather than replaces: each call registers one more watcher, and all of them fire
     * on every edit.
     */
    public void setInputListener(TextWatcher textWatcher) {
        contentET.addTextChangedListener(textWatcher);
    }

    /**
     * This replaces the whole filter array with this one filter, dropping any filters set earlier,
     * including a length limit set in the layout, if there is one.
     */
    public void setContentFilter(InputFilter filter) {
        contentET.setFilters(new InputFilter[]{filter});
    }

    public void setConfirmListener(View.OnClickListener onClickListener) {
        confirmBtn.setOnClickListener(onClickListener);
    }

    /**
     * This replaces the default dismiss handler, so the new listener must dismiss the dialog
     * itself if it should close.
     */
    public void setCancelListener(View.OnClickListener onClickListener) {
        cancelBtn.setOnClickListener(onClickListener);
    }

    /**
     * Takes InputType flags such as InputType.TYPE_CLASS_NUMBER.
     */
    public void setInputType(int type) {
        contentET.setInputType(type);
    }

    /**
     * Leading and trailing whitespace is trimmed, and a null text yields an empty string.
     */
    public String getContent() {
        return contentET.getText() == null ? "" : contentET.getText().toString().trim();
    }

    public void setContent(String content) {
        contentET.setText(content);
        //设置光标位置
        CharSequence text = contentET.getText();
        // Moves the cursor to the end of the new text; for example, "abc" puts it at position 3.
        // The instanceof check guards the cast in case the text is not Spannable.
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    public void setTitle(String title) {
        if (title == null) {
            titleTV.setText("");
        } else {
            titleTV.setText(title);
        }
    }

    /**
     * Only a non-empty tag shows the label. An empty or null tag leaves the label's visibility and
     * text as they were, so it does not hide a tag set earlier.
     */
    public void setTag(String tag) {
        if (Util.isStringEmpty(tag) == false) {
            tag_txt.setVisibility(View.VISIBLE);
            tag_txt.setText(tag);
        }
    }
}
