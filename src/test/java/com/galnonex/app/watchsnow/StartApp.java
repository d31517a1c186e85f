/*
 * Launches the app twice under Robolectric with native graphics and asserts nothing. For each
 * launch it prints the main screen's title, list size, tip, counters and air-quality text, then
 * draws the whole window into a PNG. The device place is set before either launch, and the helper
 * text() turns missing views into a dash so the printout never fails on them.
 */
package com.galnonex.app.watchsnow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host: a first launch through the guide, then a later one, each to the
 * main screen, which is printed and saved as a PNG under target/.
 * Run with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.device(39.9, 116.4);
		show("first launch", Host.toMain());
		show("later launch", Host.toMain());
	}

	private static void show(String launch, Activity main) throws Exception {
		// The list is looked up inside the pull_refresh_list view. Header and footer views are
		// subtracted from the adapter's count, so only data rows are printed.
		ListView list = (ListView) main.findViewById(R.id.pull_refresh_list)
				.findViewById(android.R.id.list);
		System.out.println("== " + launch + ": " + main.getClass().getSimpleName()
				+ "\ntitle: " + text(main, R.id.top_title)
				+ "\nlist items: " + (list.getAdapter().getCount() - list.getHeaderViewsCount()
						- list.getFooterViewsCount())
				+ "\ntip: " + text(main, R.id.tips_or_action)
				+ "\nmy diaries: " + text(main, R.id.l_my_diary_num)
				+ ", collections: " + text(main, R.id.l_my_collection_num)
				+ ", drafts: " + text(main, R.id.l_my_un_upload_num)
				+ "\nair quality: " + text(main, R.id.fog_aqi));
		View root = main.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view. A window not yet laid out would
		// give zero width, and createBitmap throws on that.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Spaces in the launch name become dashes, so the first file is
		// main-screen-first-launch.png. target is resolved against the working directory and must
		// already exist, or FileOutputStream throws.
		File png = new File("target", "main-screen-" + launch.replace(' ', '-') + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + png.getAbsolutePath());
	}

	private static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// A missing view or one that is not a TextView prints as "-". Line breaks become spaces so
		// each value stays on one printed line.
		return view instanceof TextView ? ((TextView) view).getText().toString().replace('\n', ' ') : "-";
	}
}
