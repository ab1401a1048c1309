/*
 * Launch, wait, report and draw run in that order in a single method. Each row's views are
 * flattened into " | "-joined text by texts, which, unlike the screen tests' helper, names no
 * status icons.
 */
package com.evnerel.socialadstool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.markupartist.android.widget.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: it asserts nothing, and the test command leaves it out. It starts the
 * app as Android would, from the manifest, on Robolectric, lets it load the ad accounts, prints
 * what the accounts screen shows and the screens that the app opened by itself, and writes
 * target/accounts.png. Run: mvn test -Dtest=StartApp [-Dads.data.file=another.json]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		// asSubclass fails with ClassCastException if the manifest's launcher class is not an
		// Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

		PullToRefreshListView list = (PullToRefreshListView) screen.findViewById(R.id.itemsList);
		// Waits up to 200 passes of 50 ms, about ten seconds; no AsyncTask executor is set here,
		// so each pass sleeps before idling the looper.
		for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter rows = list.getAdapter();
		System.out.println("== " + ((TextView) screen.findViewById(R.id.headerText)).getText());
		// Unlike the screen tests' rows(), this starts at 0 and prints the header row too; nothing
		// is printed if the adapter never came.
		for (int position = 0; rows != null && position < rows.getCount(); position++) {
			System.out.println(texts(rows.getView(position, null, list)).substring(3));
		}
		// Draining the queue prints each start once, in the order the app made them.
		for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null;) {
			System.out.println("Started by the app: " + started.getComponent().getShortClassName());
		}

		View window = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and NATIVE graphics mode gives drawing
		// real pixels.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		File png = new File("target/accounts.png");
		FileOutputStream out = new FileOutputStream(png);
		// The quality of 100 has no effect on PNG, which is lossless.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote " + png.getAbsolutePath());
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return " | " + ((TextView) view).getText();
		}
		StringBuilder texts = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return texts.toString();
	}
}
