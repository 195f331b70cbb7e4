/*
 * Draws 27 index labels, # followed by A to Z, in equal horizontal bands down the view and maps
 * each touch's y position to a band. choose holds the touched index: onTouchEvent sets it and
 * invalidates, and onDraw highlights that label and tints the background. Lifting or cancelling
 * the touch resets it to -1. The listener fires only when the index changes during a down or move,
 * so sliding within one band sends a single callback.
 */
package com.norvitia.traffic.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical index bar showing # and A-Z. Touching or sliding over a letter reports it to the
 * OnTouchingLetterChangedListener, once per letter change.
 */
public class QuickAlphabeticBar extends View {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener onTouchingLetterChangedListener;

	// 当前按住的字母，-1 表示没有
	private int choose = -1;

	private Paint paint = new Paint();

	public QuickAlphabeticBar(Context context) {
		super(context);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickAlphabeticBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (choose != -1) {
			// 按下时给出浅灰底色
			canvas.drawColor(0x22000000);
		}
		int width = getWidth();
		// Each label gets one band; a 540 px bar gives 20 px per band.
		float singleHeight = (float) getHeight() / LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < LETTERS.length; i++) {
			// reset clears the bold and color left by the previous letter.
			paint.reset();
			paint.setAntiAlias(true);
			// Text is 12dp, capped at 80% of the band so letters shrink on short bars; at density
			// 2 with 20 px bands, min(24, 16) = 16.
			paint.setTextSize(Math.min(12 * density, singleHeight * 0.8f));
			paint.setColor(i == choose ? Color.rgb(0x33, 0x99, 0xFF) : Color.DKGRAY);
			paint.setFakeBoldText(i == choose);
			float x = (width - paint.measureText(LETTERS[i])) / 2;
			// y is the text baseline, placed to center the text in its band; letter 1 with 20 px
			// bands and size 16 gets 20 + (20 + 16) / 2 = 38.
			float y = singleHeight * i + (singleHeight + paint.getTextSize()) / 2;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int height = getHeight();
		// Maps y proportionally: y 100 on a 540 px bar gives 100 / 540 * 27 = 5, which is "E". A
		// zero-height view maps every touch to #.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : 0;
		// Touches dragged above or below the bar clamp to # or Z, so index is always valid for
		// LETTERS.
		if (index < 0) {
			index = 0;
		} else if (index >= LETTERS.length) {
			index = LETTERS.length - 1;
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// choose is -1 after every up or cancel, so each new press fires the listener once.
			if (index != choose) {
				choose = index;
				if (onTouchingLetterChangedListener != null) {
					onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			choose = -1;
			invalidate();
			break;
		}
		// Returning true consumes the whole gesture, so the move and up events keep coming to this
		// view.
		return true;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener onTouchingLetterChangedListener) {
		this.onTouchingLetterChangedListener = onTouchingLetterChangedListener;
	}

	/**
	 * 字母变化的回调
	 */
	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}
}
