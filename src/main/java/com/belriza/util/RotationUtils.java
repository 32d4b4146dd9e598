package com.belriza.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * Class for encapsulating the commonly used methods for
 * translating device orientation into an appropriate rotation for views.
 */
public class RotationUtils {

	/**
	 * Normalize an integer in the range [-180, 540] to an integer in the range [0,360) such that
	 * [-180,0)->[180, 360), [0,180)->[0,180), [180,360)->[180,360), and [360-540)->[0,180)
	 */
	public static int normalizeDegrees(int rotation) {
		// A single subtraction or addition is enough only for inputs within [-180, 540); 540 gives
		// 180, but 720 would come back as 360.
		if (rotation >= 360) {
			rotation -= 360;
		} else if (rotation < 0) {
			rotation += 360;
		}
		
		return rotation;
	}
	
	public static boolean isLandscape(int degrees) {
		return degrees == 90 || degrees == 270;
	}
	
	public static boolean applyRotation(View view, int rotation) {
		rotation = normalizeDegrees(rotation);
		// A zero rotation or a view that isn't visible gets any earlier fixed rotation removed, so
		// it is drawn unrotated.
		if (rotation == 0 || view.getVisibility() != View.VISIBLE) {
			view.clearAnimation();
			return false;
		} else {		
			// Equal start and end angles make this a static rotation about the view's centre; 90
			// turns the view a quarter turn clockwise.
			RotateAnimation ra = new RotateAnimation(rotation, rotation, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		
			// Zero-duration animation that stays applied, acting as a fixed rotation
			ra.setDuration(0);
			// Without fill-after the view would snap back to 0 degrees once the zero-length
			// animation ends.
			ra.setFillAfter(true);
			ra.setRepeatCount(0);
		
			view.setAnimation(ra);
			return true;
		}
	}
}
