/*
 * LinearLayout that records the canvas's largest bitmap size in TextureLimits on its first draw,
 * if that canvas is hardware accelerated, then turns its own drawing back off.
 */
package net.mivorio.dev459376.app636508;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Without this, LinearLayout skips onDraw when it has no background.
		setWillNotDraw(false);
	}
	
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && 
			canvas.isHardwareAccelerated()) {			
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// The limits are read only once, so later frames skip onDraw.
		setWillNotDraw(true);
	}
}
