/*
 * Turns a view into or out of sight as a 3D rotation about the centre of the screen, for switching
 * between screens. Each direction has an overload without a listener that passes null. All four
 * routes end in apply3DRotation with a start and an end angle: in-animations go from ±90 degrees
 * to 0, and out-animations go from 0 to ∓90. An optional listener is told when the rotation ends.
 */
package de.renlelio.animation;

import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

public class ActivitySwitcher {

	/**
	 * Passed unchanged to Rotate3dAnimation on every call, together with reverse set to true.
	 */
	private static final float DEPTH = 1.0f;
	/**
	 * Length of each rotation in milliseconds.
	 */
	private static final int DURATION = 300;
	
	
	public interface AnimationFinishedListener {
		/**
		 * Called when animation has finished
		 */
		public void onAnimationFinished();
		
	}
	
	public static void animationInLeft(View container, WindowManager windowManager) {
		animationInLeft(container, windowManager, null);
	}
	public static void animationInLeft(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		// Left-in starts at 90 and ends at 0, so the view ends facing the viewer; out-left turns
		// it on from 0 to -90.
		apply3DRotation(90, 0, true,  container, windowManager, listener);
	}
	
	public static void animationOutLeft(View container, WindowManager windowManager) {
		animationOutLeft(container, windowManager, null);
	}
	public static void animationOutLeft(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		apply3DRotation(0, -90, true,  container, windowManager, listener);
	}
	
	public static void animationInRight(View container, WindowManager windowManager) {
		animationInRight(container, windowManager, null);
	}
	public static void animationInRight(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		apply3DRotation(-90, 0, true, container, windowManager, listener);
	}
	
	public static void animationOutRight(View container, WindowManager windowManager) {
		animationOutRight(container, windowManager, null);
	}
	public static void animationOutRight(View container, WindowManager windowManager, AnimationFinishedListener listener) {
		apply3DRotation(0 , 90, true, container, windowManager, listener);
	}
	
	private static void apply3DRotation(float fromDegree, float toDegree, boolean reverse, View container, WindowManager windowManager, final AnimationFinishedListener listener){
        // Find the center of the display
        Display display = windowManager.getDefaultDisplay();
        // The pivot is the display centre, not the view's own centre; a 1080x1920 display gives
        // (540.0, 960.0).
        final float centerX = display.getWidth() / 2.0f;
        final float centerY = display.getHeight() / 2.0f;
        
        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to report when the animation ends
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(fromDegree, toDegree, centerX, centerY, DEPTH, reverse);
        rotation.reset();
        rotation.setDuration(DURATION);
        // Fill-after keeps the final angle once the animation ends, so an out-animation leaves the
        // view turned away instead of snapping back.
        rotation.setFillAfter(true);
        // The accelerate interpolator makes the turn start slowly and speed up toward the end.
        rotation.setInterpolator(new AccelerateInterpolator());

        // With no listener, no AnimationListener is attached at all.
        if(listener != null) {
	        rotation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					listener.onAnimationFinished();
				}
			});
	        
        }
        // Clearing first cancels any animation still running on the view before the new one
        // starts.
        container.clearAnimation();
        container.startAnimation(rotation);
    }
	
}
