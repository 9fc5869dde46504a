/*
 * Starts Main as an XT720 on 2.2.2, lays its window out at the display size, and prints every
 * visible, non-empty text of the screen and of each dialog still showing. The screen is then drawn
 * into a bitmap and written as a PNG. All text goes to standard out, so it is read from the test
 * run's console.
 */
package com.j.y.daddy.optimizer;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on its host (README): Main in Robolectric on the stand-ins, as on an XT720 with
 * Android 2.2.2. Prints the text of the first screen and of the notices over it, and saves the
 * screen to target/main.png. Run with -Dtest=RunMain.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunMain {

	@Test
	public void run() throws Exception {
		ShadowBuild.setModel("XT720");
		ShadowBuild.setManufacturer("motorola");
		ShadowBuild.setId("FRF91");
		ShadowBuild.setVersionRelease("2.2.2");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		View screen = main.getWindow().getDecorView();
		// Measured and laid out at exactly the display's width and height so the draw below fills
		// the whole w by h bitmap.
		int w = main.getResources().getDisplayMetrics().widthPixels, h = main.getResources().getDisplayMetrics().heightPixels;
		screen.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, w, h);

		System.out.println("== screen: " + main.getTitle());
		print(screen);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The list keeps dialogs shown earlier, so only those still showing are printed.
			if (!d.isShowing()) continue;
			System.out.println("== notice");
			print(d.getWindow().getDecorView());
		}

		Bitmap png = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// The path is relative to the working directory; FileOutputStream throws if target does
		// not exist.
		try (FileOutputStream out = new FileOutputStream("target/main.png")) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved target/main.png");
	}

	/**
	 * Walks the view tree depth first; buttons are TextViews too, so their labels print as well.
	 */
	private static void print(View v) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
