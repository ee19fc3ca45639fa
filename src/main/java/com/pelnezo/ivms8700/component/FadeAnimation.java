/*
 * Fades an image view's background out as an Android animation, then hides the view and asks the
 * window group to redraw once the fade ends.
 */
package com.pelnezo.ivms8700.component;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import com.pelnezo.ivms8700.widget.WindowGroup;

public class FadeAnimation extends Animation {
	
	private ImageView view;
	private WindowGroup windowGroup;

	public FadeAnimation(ImageView v, WindowGroup windowGroup) {
		this.view = v;
		this.windowGroup = windowGroup;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		if (view != null) {
			// Alpha falls linearly from 255 to 0; at interpolatedTime 0.5, (1 - 0.5) * 255 = 127.5
			// truncates to 127.
			view.getBackground().setAlpha((int)((1 - interpolatedTime) * 255));
			if (interpolatedTime == 1) {
				view.setVisibility(View.GONE);
				if (windowGroup != null)
					windowGroup.invalidate();
			}
		}
	}

}
