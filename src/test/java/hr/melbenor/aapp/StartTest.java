/*
 * Starts the app from its launcher and checks that the loaded configuration and offers reach the
 * first screen. It then dumps that screen as text and as a PNG image. The offers list is polled
 * until it holds six rows before any text is read, and printTexts walks the view tree from the
 * window's decor view.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.fragments.ActiveOffersFragment;

import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The start: the launcher activity loads configuration and offers from the server and opens the
 * main screen. It also prints what the screen shows and saves it to target/start.png.
 */
public class StartTest extends AppTest {

	@Test
	public void splashLoadsAndOpensMainWithTheServersCategories() throws Exception {
		MainActivity main = startApp();
		MelbeNorApplication app = (MelbeNorApplication) main.getApplication();
		assertEquals(-1, app._configuration.getCategories().get(0).getId());
		assertEquals(9, app._allOffers.getOffers().size());

		final ListView list = ((ActiveOffersFragment) current(main)).getListView();
		// Rows may appear after startApp returns, so the count is polled; nine offers were loaded
		// but six rows are expected.
		waitUntil(() -> list.getCount() == 6);
		StringBuilder screen = new StringBuilder();
		printTexts(main.getWindow().getDecorView(), screen);
		System.out.println("Screen shows:" + screen);
		assertTrue(screen.toString().contains("Restorani (3)"));

		View root = main.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out and its width or height is
		// zero.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream fails if the target directory does not exist; try-with-resources closes
		// the stream even when compress throws.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks depth-first; an INVISIBLE or GONE view is skipped with all its children, and each
	 * non-empty text, Button labels included, goes on its own indented line.
	 */
	private static void printTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append("\n  ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i), out);
	}
}
