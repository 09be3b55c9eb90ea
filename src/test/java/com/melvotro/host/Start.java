/*
 * Starts the gateway through GatewayHost, then asks the package manager for this application's
 * launch intent and loads the component class it names. That activity goes through setup under
 * Robolectric with native graphics, so its decor view is laid out and can be drawn into a real
 * bitmap. print walks that view tree depth first and writes out the visible texts, and the drawn
 * decor view is then compressed to PNG.
 */
package com.melvotro.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host: the gateway stand-in, then the manifest's launcher activity under Robolectric.
 * Prints the first screen's texts and saves it as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Runs before the activity is built, so the gateway is already serving when setup creates
		// and resumes the launcher activity.
		GatewayHost.start();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// getLaunchIntentForPackage gives null when no launcher activity is declared, which fails
		// here at getComponent; asSubclass throws ClassCastException if the named class is not an
		// Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, so the window has a decor view
		// that has been measured and laid out.
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();

		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getTitle());
		print(root);
		// The size comes from the layout done in setup; a zero width or height would make
		// createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
			// PNG is lossless, so the quality value of 100 has no effect; the target folder must
			// already exist or FileOutputStream throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved target/first-screen.png");
	}

	/**
	 * Pre-order walk: a view that is not VISIBLE returns before the recursion, so its whole
	 * subtree is skipped. EditText is tested before TextView because it is a subclass; it prints
	 * as "[text] (hint)", and other text views print their text alone.
	 */
	static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			System.out.println("[" + ((EditText) v).getText() + "] (" + ((EditText) v).getHint() + ")");
		} else if (v instanceof TextView) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
