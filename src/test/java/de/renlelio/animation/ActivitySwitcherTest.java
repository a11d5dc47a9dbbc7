/*
 * Checks each of the four ActivitySwitcher rotations in turn on one container in a live activity.
 * The rotate helper starts a rotation with a counting listener, then reads the private angles and
 * pivot of the resulting animation by reflection. It advances the looper clock and asserts that
 * the listener fired exactly once, no earlier than start plus duration.
 */
package de.renlelio.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: each rotation turns the container about the display center and reports its end once. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySwitcherTest {
	/**
	 * Shared shape of the four ActivitySwitcher entry points, so that one helper can run each of
	 * them through a method reference.
	 */
	private interface Start {
		void run(View container, WindowManager wm, ActivitySwitcher.AnimationFinishedListener listener);
	}

	@Test
	public void rotationsTurnTheContainerAndCallTheListenerWhenDone() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout container = new FrameLayout(activity);
		activity.setContentView(container);
		// Runs pending main-looper work so that the container is attached before any animation
		// starts.
		shadowOf(Looper.getMainLooper()).idle();

		// Each in-rotation ends at 0 and each out-rotation starts there; the left pair passes
		// through -90 and the right pair through 90.
		rotate(container, ActivitySwitcher::animationInLeft, 90, 0);
		rotate(container, ActivitySwitcher::animationOutLeft, 0, -90);
		rotate(container, ActivitySwitcher::animationInRight, -90, 0);
		rotate(container, ActivitySwitcher::animationOutRight, 0, 90);
	}

	private static void rotate(View container, Start start, float from, float to) throws Exception {
		// Slot 0 counts listener calls and slot 1 keeps the uptime of the last call; an array lets
		// the lambda change them.
		final long[] finishedAt = {0, 0};
		WindowManager wm = ((Activity) container.getContext()).getWindowManager();
		start.run(container, wm, () -> {
			finishedAt[0]++;
			finishedAt[1] = SystemClock.uptimeMillis();
		});
		Rotate3dAnimation rotation = (Rotate3dAnimation) container.getAnimation();
		// Robolectric's android.graphics.Camera is a no-op (identity matrix), so read the angles.
		assertEquals(from, get(rotation, "mFromDegrees"), 0);
		assertEquals(to, get(rotation, "mToDegrees"), 0);
		// The pivot must be half the display width, e.g. 240 for a display 480 pixels wide.
		assertEquals(wm.getDefaultDisplay().getWidth() / 2f, get(rotation, "mCenterX"), 0);
		// Nothing may be reported before the looper runs.
		assertEquals(0, finishedAt[0]);

		// Advances the simulated clock by one second, which the following assertions take to cover
		// the whole rotation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(rotation.hasEnded());
		assertEquals("called once", 1, finishedAt[0]);
		// Uses the same uptime clock as the animation, so the gap between start and callback must
		// be at least the duration.
		assertTrue("called at the end", finishedAt[1] - rotation.getStartTime() >= rotation.getDuration());
	}

	/**
	 * Reads a private float field by reflection; a renamed field throws NoSuchFieldException and
	 * fails the test.
	 */
	private static float get(Rotate3dAnimation rotation, String name) throws Exception {
		Field f = Rotate3dAnimation.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getFloat(rotation);
	}
}
