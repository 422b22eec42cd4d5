/*
 * Not a test: runs the app from the launcher to the main screen, prints the texts the screen
 * shows, and saves a screenshot to target/main-screen.png. NATIVE graphics mode makes draw produce
 * real pixels. print walks the view tree and skips whole hidden subtrees.
 */
package com.ixlevel.zhaoyoudian;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlevel.zhaoyoudian.ui.CouponMainActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app from its launcher to the main screen under Robolectric, its
 * host, against the server replacement, prints the texts the screen shows and saves a screenshot
 * to target/main-screen.png. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

	@Test
	public void run() throws Exception {
		// welcome returns the intent the launcher screen starts next, which is the main screen.
		CouponMainActivity main = start(CouponMainActivity.class, welcome());
		View root = main.getWindow().getDecorView();
		print(root);
		// The bitmap takes the decor view's laid-out size, so the shot covers the whole window.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/main-screen.png");
	}

	private static void print(View v) {
		// A hidden view hides its whole subtree, so the walk stops here.
		if (!v.isShown())
			return;
		// Empty texts are skipped, so only texts the user can read are printed.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("screen: " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
