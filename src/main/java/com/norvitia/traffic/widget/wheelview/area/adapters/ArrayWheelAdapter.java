/*
 * Shows the elements of an array as the built-in single-line TextView rows. An element that is a
 * CharSequence is used as is, any other element through toString, and null as an empty row.
 * setSelectIndex records one row and notifies observers so the wheel redraws. getItem then colours
 * that row blue and bold, and sets every other row back to the default, because rows are recycled.
 */
package com.norvitia.traffic.widget.wheelview.area.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter over an array. The row set with setSelectIndex is drawn highlighted.
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	/** 选中行的文字颜色 */
	private static final int SELECTED_TEXT_COLOR = 0xFF1E88E5;

	/**
	 * The count is items.length, so a null array fails on the first count.
	 */
	private T[] items;

	// 选中行，-1 表示没有
	private int selectIndex = -1;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context, TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE);
		this.items = items;
	}

	/**
	 * 标记选中的行
	 */
	public void setSelectIndex(int selectIndex) {
		this.selectIndex = selectIndex;
		// The highlight only changes when rows are redrawn, so observers must be told.
		notifyDataChangedEvent();
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = super.getItem(index, convertView, parent);
		if (view instanceof TextView) {
			TextView textView = (TextView) view;
			// Both colour and boldness are set for every row, so a recycled view never keeps the
			// highlight.
			textView.setTextColor(index == selectIndex ? SELECTED_TEXT_COLOR : DEFAULT_TEXT_COLOR);
			textView.getPaint().setFakeBoldText(index == selectIndex);
		}
		return view;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// super.getItem has already rejected out-of-range indexes before this call.
		T item = items[index];
		if (item instanceof CharSequence) {
			return (CharSequence) item;
		}
		return item == null ? null : item.toString();
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}
}
