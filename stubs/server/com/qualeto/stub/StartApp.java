/*
 * Starts StubServer, points the app's API and static urls at it, launches MainActivity under
 * Robolectric, idles the main looper until the update list holds over two entries or 1000 tries
 * pass, prints visible text, saves target/main-screen.png.
 */
package com.qualeto.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.view.XListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * STAND-IN for a device: starts the stub server and the app under Robolectric, opens the launcher,
 * lets the feed load, prints what the screen shows and writes target/main-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void run() throws Exception {
		StubServer server = new StubServer();
		System.setProperty("qualeto.api.url", server.getBaseUrl());
		System.setProperty("qualeto.static.url", server.getBaseUrl());
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		XListView list = (XListView) activity.findViewById(com.qualeto.android.commons.R.id.update_list);
		for (int i = 0; i < 1000 && list.getAdapter().getCount() <= 2; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		View screen = activity.getWindow().getDecorView();
		System.out.println("=== The screen shows:");
		print(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/main-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("=== Picture of the screen: " + png.getAbsolutePath());
		server.stop();
	}

	private static void print(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
