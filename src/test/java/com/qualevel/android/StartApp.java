/*
 * Launches MainActivity under Robolectric against the stub server and saves its window as a PNG.
 * The activity is built from a launcher intent naming the app's package and class. The main looper
 * then runs until no refresh is pending and the tournament layout has children, failing after 60
 * seconds.
 */
package com.qualevel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.qualevel.android.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.StubServer;

/**
 * The start (mvn -q test -Pstart): runs the server in stubs/, launches MainActivity as the
 * manifest's launcher entry does, lets tab 1 load and writes target/start-screenshot.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(BuildConfig.class.getPackage().getName());
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				launcher.setClassName("com.qualevel.android", MainActivity.class.getName())).setup().get();
		TestSupport.idleUntil(() -> activity.refreshInProgress == 0
				&& activity.layoutTournament.getChildCount() > 0, 60);
		// the thumbnails arrive through Picasso
		long end = System.currentTimeMillis() + 5000;
		// Five more seconds of looper time let Picasso deliver the thumbnails; the 10-second limit
		// leaves margin.
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end, 10);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, and native graphics mode draws real
		// pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target", "start-screenshot.png");
		try (OutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screenshot written to " + out.getAbsolutePath());
	}
}
