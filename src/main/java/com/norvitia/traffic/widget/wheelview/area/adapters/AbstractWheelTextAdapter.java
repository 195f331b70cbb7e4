/*
 * Supplies text rows to a wheel view. getItem checks the index against getItemsCount, builds a row
 * only when no recycled view is passed in, finds the TextView to fill and puts getItemText's text
 * in it. It applies the default style only to the plain TextView row built here. Subclasses give
 * the count and the texts, and call notifyDataChangedEvent after a change so that each registered
 * DataSetObserver gets onChanged. Empty rows are bare Views, and a cached one is reused when
 * given.
 */
package com.norvitia.traffic.widget.wheelview.area.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

/**
 * Wheel adapter whose items are texts. Each item is either a plain TextView made here
 * (TEXT_VIEW_ITEM_RESOURCE) or the given item layout, with the text put in the TextView the layout
 * root is, or the one with the item text id.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	/** 不用布局，直接生成一个 TextView 作为一行 */
	public static final int TEXT_VIEW_ITEM_RESOURCE = -1;

	/** 没有指定资源 */
	protected static final int NO_RESOURCE = 0;

	/** 默认文字颜色 */
	public static final int DEFAULT_TEXT_COLOR = 0xFF585858;

	/** 默认文字大小(sp) */
	public static final int DEFAULT_TEXT_SIZE = 18;

	/**
	 * The inflater is looked up once in the constructor and used by getView for layout rows.
	 */
	protected Context context;
	protected LayoutInflater inflater;

	// 行布局和其中文字的 id
	protected int itemResourceId;
	protected int itemTextResourceId;

	private List<DataSetObserver> datasetObservers;

	/**
	 * itemResource is TEXT_VIEW_ITEM_RESOURCE, NO_RESOURCE or a layout id. An itemTextResource of
	 * NO_RESOURCE means the row itself must be the TextView.
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * 设置行布局中显示文字的 TextView 的 id
	 */
	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/**
	 * 第 index 行的文字
	 */
	protected abstract CharSequence getItemText(int index);

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// An index outside 0..count-1 gives null; with 5 items, index 5 returns null.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// A recycled view is reused as it is, so it must have been built with the same
		// itemResourceId.
		if (convertView == null) {
			convertView = getView(itemResourceId, parent);
		}
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// A null text is shown as "", so a recycled row does not keep its previous text.
			textView.setText(text == null ? "" : text);
			// Inflated layouts keep their own styling; only the built-in TextView row gets the
			// defaults.
			if (itemResourceId == TEXT_VIEW_ITEM_RESOURCE) {
				configureTextView(textView);
			}
		}
		return convertView;
	}

	@Override
	public View getEmptyItem(View cachedView, ViewGroup parent) {
		// 空行：没有内容的视图
		if (cachedView == null) {
			cachedView = new View(context);
		}
		return cachedView;
	}

	/**
	 * 设置默认 TextView 的样式：居中、单行、默认颜色和大小
	 */
	protected void configureTextView(TextView view) {
		view.setTextColor(DEFAULT_TEXT_COLOR);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(DEFAULT_TEXT_SIZE);
		view.setLines(1);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	}

	/**
	 * With no text id, the view itself is used if it is a TextView, and otherwise null is
	 * returned. With a text id, the view is looked up and cast to TextView.
	 */
	private TextView getTextView(View view, int textResource) {
		if (textResource == NO_RESOURCE && view instanceof TextView) {
			return (TextView) view;
		}
		if (textResource != NO_RESOURCE) {
			return (TextView) view.findViewById(textResource);
		}
		return null;
	}

	/**
	 * The built-in row gets 8 dp of padding above and below; at density 2.0 that is 16 px. Layouts
	 * are inflated with attachToRoot false, so the parent's layout params apply but the wheel adds
	 * the view itself.
	 */
	private View getView(int resource, ViewGroup parent) {
		if (resource == TEXT_VIEW_ITEM_RESOURCE) {
			TextView textView = new TextView(context);
			int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
			textView.setPadding(0, padding, 0, padding);
			return textView;
		}
		if (resource == NO_RESOURCE) {
			return null;
		}
		return inflater.inflate(resource, parent, false);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// The observer list is created on first registration.
		if (datasetObservers == null) {
			datasetObservers = new LinkedList<DataSetObserver>();
		}
		datasetObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (datasetObservers != null) {
			datasetObservers.remove(observer);
		}
	}

	/**
	 * 通知滚轮数据(或样式)有变化，需要重画
	 */
	protected void notifyDataChangedEvent() {
		// When no observer was ever registered, the notification does nothing.
		if (datasetObservers != null) {
			for (DataSetObserver observer : datasetObservers) {
				observer.onChanged();
			}
		}
	}
}
