/*
 * Shows year, month and day wheels and turns the chosen day into a Date. The constructor resolves
 * the starting year, month and day strings, falling back to today's values. initDatePicker then
 * fills the wheels, hooks the listeners and selects the starting items. The year, month and day
 * fields are the shared state: the scroll-finished listeners write them, updateDays rebuilds the
 * day wheel for the chosen month and clamps the day, and getDate reads only these fields. Wheel
 * positions map to values by fixed offsets: the year index plus 1900, and the month index or day
 * index plus 1.
 */
package com.norvitia.traffic.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvitia.traffic.R;
import com.norvitia.traffic.util.Util;
import com.norvitia.traffic.widget.wheelview.area.OnWheelChangedListener;
import com.norvitia.traffic.widget.wheelview.area.OnWheelScrollListener;
import com.norvitia.traffic.widget.wheelview.area.WheelView;
import com.norvitia.traffic.widget.wheelview.area.adapters.AbstractWheelTextAdapter;
import com.norvitia.traffic.widget.wheelview.area.adapters.ArrayWheelAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class DatePickerDialog extends Dialog {
    Calendar calendar;
    private String year, month, day;
    private Button confirm_btn;
    private boolean scrolling = false;
    Context mContext;
    View convertView;

    /**
     * year, month and day are numeric strings, with month and day counted from 1, and a null or
     * empty value falls back to the matching part of the current date. CustomDialog is passed to
     * Dialog as the theme.
     */
    public DatePickerDialog(Context context, String year, String month, String day, int CustomDialog) {
        super(context, CustomDialog);
        this.mContext = context;

        this.calendar = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // In the "yyyy-MM-dd HH:mm:ss" pattern, characters 0-4 are the year, 5-7 the two-digit
        // month and 8-10 the day. parseInt later turns a zero-padded month such as "03" into 3.
        this.year = Util.isStringEmpty(year) ? df.format(new Date()).substring(0, 4) : year;
        this.month = Util.isStringEmpty(month) ? df.format(new Date()).substring(5, 7) : month;
        this.day = Util.isStringEmpty(day) ? df.format(new Date()).substring(8, 10) : day;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = inflater.inflate(R.layout.date_dialog_layout, null);
        setContentView(convertView);
        initDatePicker();
    }

    /**
     * 初始化日期选择器
     */
    private void initDatePicker() {
        final WheelView yearWheel = (WheelView) convertView.findViewById(R.id.year);
        final WheelView monthWheel = (WheelView) convertView.findViewById(R.id.month);
        final WheelView dayWheel = (WheelView) convertView.findViewById(R.id.day);
        yearWheel.setVisibleItems(3);
        monthWheel.setVisibleItems(3);
        dayWheel.setVisibleItems(3);

        // Entry i holds year 1900 + i, which is why every lookup below uses currentItem + 1900 and
        // the starting selection uses year - 1900.
        final String[] years = new String[Integer.parseInt(year) - 1800];
        for (int i = 0; i < Integer.parseInt(year) - 1800; i++) {
            years[i] = (i + 1900) + "";
        }
        final ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<String>(mContext, years);
        yearWheel.setViewAdapter(yearAdapter);

        final String[] months = new String[12];
        for (int i = 0; i < 12; i++) {
            months[i] = (i + 1) + "";
        }
        final ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<String>(mContext, months);
        monthWheel.setViewAdapter(monthAdapter);

        // A new adapter is built on each change so the select index marks the newly centred item.
        // It reuses the same years array.
        yearWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                ArrayWheelAdapter<String> yearAdapter = new ArrayWheelAdapter<String>(mContext, years);
                yearAdapter.setSelectIndex(yearWheel.getCurrentItem());
                yearWheel.setViewAdapter(yearAdapter);
            }
        });
        yearWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The year field is updated only here, when a scroll ends. The day wheel is then
                // rebuilt, because the length of the month depends on the year in a leap-year
                // February.
                scrolling = false;
                DatePickerDialog.this.year = String.valueOf(yearWheel.getCurrentItem() + 1900);
                updateDays(dayWheel, yearWheel.getCurrentItem() + 1900, monthWheel.getCurrentItem() + 1);
            }
        });
        monthWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                ArrayWheelAdapter<String> monthAdapter = new ArrayWheelAdapter<String>(mContext, months);
                monthAdapter.setSelectIndex(monthWheel.getCurrentItem());
                monthWheel.setViewAdapter(monthAdapter);
            }
        });
        monthWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The month field is stored counting from 1, and the day list is rebuilt for the
                // new month length.
                scrolling = false;
                DatePickerDialog.this.month = String.valueOf(monthWheel.getCurrentItem() + 1);
                updateDays(dayWheel, yearWheel.getCurrentItem() + 1900, monthWheel.getCurrentItem() + 1);
            }
        });
        dayWheel.addChangingListener(new OnWheelChangedListener() {

            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Each change of the day wheel goes through updateDays, which rebuilds its adapter
                // so the selected index is marked and stays within the month length.
                updateDays(dayWheel, yearWheel.getCurrentItem() + 1900, monthWheel.getCurrentItem() + 1);
            }
        });
        dayWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                scrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                scrolling = false;
                DatePickerDialog.this.day = String.valueOf(dayWheel.getCurrentItem() + 1);
            }
        });

        // Order matters here. Year and month are selected first so that updateDays builds the day
        // list for that month. The day is selected last because updateDays has just replaced the
        // day adapter. For example, a month of "02" selects index 1.
        yearWheel.setCurrentItem(Integer.parseInt(year) - 1900);
        yearAdapter.setSelectIndex(Integer.parseInt(year) - 1900);
        monthWheel.setCurrentItem(Integer.parseInt(month) - 1);
        monthAdapter.setSelectIndex(Integer.parseInt(month) - 1);
        updateDays(dayWheel, yearWheel.getCurrentItem() + 1900, monthWheel.getCurrentItem() + 1);
        dayWheel.setCurrentItem(Integer.parseInt(day) - 1);

        confirm_btn = (Button) convertView.findViewById(R.id.confirm_btn);
    }

    /**
     * 确认按钮的事件监听器
     */
    public void setOnConfirmListener(View.OnClickListener onConfirmClickListener) {
        confirm_btn.setOnClickListener(onConfirmClickListener);
    }

    /**
     * 获取时间对象
     */
    public Date getDate() {
        Date date = new Date();
        // start from the 1st so changing year/month cannot roll the day over
        date.setDate(1);
        // Date counts years from 1900 and months from 0, hence the subtractions.
        date.setYear(Integer.parseInt(this.year) - 1900);
        date.setMonth(Integer.parseInt(this.month) - 1);
        date.setDate(Integer.parseInt(this.day));
        return date;
    }

    //计算每个月的天数
    private void updateDays(WheelView day, int year, int month) {
        // The index is read before the adapter is replaced so the selection can be restored
        // afterwards.
        int index = day.getCurrentItem();
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM");
        Calendar rightNow = Calendar.getInstance();
        try {
            rightNow.setTime(simpleDate.parse(year + "/" + month));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        int maxDate = rightNow.getActualMaximum(Calendar.DATE);

        String[] days = new String[maxDate];
        for (int i = 0; i < maxDate; i++) {
            days[i] = (i + 1) + "";
        }
        ArrayWheelAdapter<String> dayAdapater = new ArrayWheelAdapter<String>(mContext, days);
        day.setViewAdapter(dayAdapater);
        // The previous index is kept when it fits, and otherwise clamped to the last day. For
        // example, index 30 (day 31) in a 30-day month becomes index 29, and the day field is set
        // to "30" because no scroll event reports that change.
        day.setCurrentItem(index + 1 > maxDate ? (maxDate - 1) : index);
        dayAdapater.setSelectIndex(index + 1 > maxDate ? (maxDate - 1) : index);
        if (index + 1 > maxDate) {
            this.day = String.valueOf(maxDate);
        }
    }

    /**
     * 年的适配器
     */
    public class YearAdapter extends AbstractWheelTextAdapter {
        private String[] years;

        public YearAdapter(Context context, String[] years) {
            super(context, R.layout.year_layout, 0);
            this.years = years;
            setItemTextResource(R.id.year_txt);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return years.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return years[index];
        }
    }


}
