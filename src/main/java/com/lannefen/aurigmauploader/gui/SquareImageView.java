/*
 * A square image view for grid cells.
 */
package com.lannefen.aurigmauploader.gui;

import android.content.Context;
import android.widget.ImageView;

/**
 * An ImageView as tall as it is wide.
 */
public final class SquareImageView extends ImageView {

	public SquareImageView(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Runs after super so the width is known, then copies it to the height: a 300-pixel column
		// gives a 300 by 300 view.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
