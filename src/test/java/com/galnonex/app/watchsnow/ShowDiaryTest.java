/*
 * Checks that tapping a public diary in the main list opens ShowDiaryActivity with its text, the
 * author's nickname and the uploaded photo, and that tapping the photo toggles full screen. Bob
 * saves the diary and is then logged out, so the main screen is reached with nobody signed in.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import cn.bmob.v3.datatype.BmobFile;

public class ShowDiaryTest extends AppTest {

	@Test
	public void showsATappedDiaryInFullWithItsPhoto() throws Exception {
		User bob = Host.user("bob@fog.cn", "123456", "Bob");
		File picture = new File(Host.app().getFilesDir(), "fog.jpg");
		FileOutputStream out = new FileOutputStream(picture);
		// The photo is a blank 40 by 30 bitmap saved as a JPEG at quality 90 in the app's files
		// directory, then uploaded to get the BmobFile the diary points to.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		BmobFile image = Host.upload(picture);
		Diary diary = new Diary();
		diary.setCreator(bob);
		diary.setContent("雾里看花");
		diary.setState(Diary.State_Public);
		diary.setImage(image);
		diary.save(Host.app());
		User.logOut(Host.app());

		Activity main = Host.toMain();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// The first diary row sits just after the headers. getChildAt counts only the views on
		// screen, so the first visible position is subtracted from the row's position.
		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		Activity show = Host.next();
		assertTrue(show instanceof ShowDiaryActivity);
		assertEquals("雾里看花", text(show, R.id.d_content));
		assertEquals("Bob", text(show, R.id.d_nickname));
		ImageView photo = (ImageView) show.findViewById(R.id.d_image);
		// Polls up to 50 times, idling 100 ms each, while the image still shows the img_loading
		// placeholder. The assertion after the loop fails if the photo never replaced it.
		for (int i = 0; i < 50 && shadowOf(photo.getDrawable()).getCreatedFromResId() == R.drawable.img_loading; i++) {
			Host.idle(100);
		}
		assertNotEquals(R.drawable.img_loading, shadowOf(photo.getDrawable()).getCreatedFromResId());
		assertEquals("广告", ((TextView) ((ViewGroup) show.findViewById(R.id.d_ad_content)).getChildAt(0))
				.getText().toString());

		// The first tap hides both bars and sets FLAG_FULLSCREEN, and the second restores the bars
		// and clears the flag, so the two taps must stay in this order.
		photo.performClick();
		assertEquals(View.GONE, show.findViewById(R.id.v_top_layout).getVisibility());
		assertEquals(View.GONE, show.findViewById(R.id.v_bottom_layout).getVisibility());
		assertTrue((show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		photo.performClick();
		assertEquals(View.VISIBLE, show.findViewById(R.id.v_top_layout).getVisibility());
		assertEquals(View.VISIBLE, show.findViewById(R.id.v_bottom_layout).getVisibility());
		assertEquals(0, show.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
}
