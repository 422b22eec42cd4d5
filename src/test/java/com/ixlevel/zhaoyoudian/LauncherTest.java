/*
 * Resolves the app's launcher entry through the package manager and checks that exactly one
 * activity answers it, the welcome activity. It then builds that activity with the launch intent
 * and checks that its progress bar is in the layout.
 */
package com.ixlevel.zhaoyoudian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class LauncherTest extends AppTestBase {

	@Test
	public void launcherStartsWelcomeWithItsLayout() throws Exception {
		android.content.Context ctx = app;
		// Setting the package keeps other installed launchers out of the count of one.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(ctx.getPackageName());
		List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		String name = found.get(0).activityInfo.name;
		assertEquals("com.ixlevel.zhaoyoudian.ui.WelcomeActivity2", name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		assertNotNull(a.findViewById(R.id.progress_bar));
	}
}
