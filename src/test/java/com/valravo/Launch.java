/*
 * Starts the main activity under Robolectric with native graphics, lays out its window at a fixed
 * pixel size, prints the text of every view on screen and saves the drawn window as a PNG. Measure
 * and layout must run before print, because print skips views of zero width and reads screen
 * positions that only exist after layout.
 */
package com.valravo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start of the app on its host, Robolectric (README: mvn -q test -Dtest=Launch): starts ValraVo
 * as on a fresh install, prints the text its screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		ValraVo activity = Robolectric.buildActivity(ValraVo.class).setup().get();
		View root = activity.getWindow().getDecorView();
		// The qualifiers give 360 by 640 dp at xxhdpi, a scale of 3, so exactly 1080 by 1920
		// pixels matches the configured screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// A relative path: the target directory must already exist, or FileOutputStream throws and
		// the test fails.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	/** Prints the text of every shown view that lies on the screen. */
	private static void print(View view) {
		// Returning here also skips the whole subtree, since the recursion below is never reached.
		if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0) {
			return;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// A view starting at x ≥ 1080 or ending at x ≤ 0 lies wholly off the screen; for example,
		// 300 wide at x = -300 ends at 0 and is skipped, along with its children.
		if (location[0] >= 1080 || location[0] + view.getWidth() <= 0) {
			return; // a closed drawer
		}
		// Text comes first; a TextView with empty text falls through to its content description.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println(view.getClass().getSimpleName() + ": " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
