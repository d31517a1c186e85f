/*
 * Opens the edit screen from the user's own uploaded diary, changes its text and visibility, and
 * checks the stored diary, the result handed back and the refreshed row. The diary was written in
 * Chengdu while the device sits in Beijing, so the test checks that the edit keeps the diary's own
 * address and location even after the device's place arrives.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.PreUtils;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobGeoPoint;

import org.junit.Test;

import java.io.File;

public class EditDiaryTest extends AppTest {

	@Test
	public void editsMyUploadedDiaryFromItsRow() throws Exception {
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		Diary mine = new Diary();
		mine.setCreator(me);
		mine.setContent("雾里看花");
		mine.setState(Diary.State_Public);
		mine.setAddress("成都____135"); // written in Chengdu; the phone is now in Beijing
		mine.setLocation(new BmobGeoPoint(104.07, 30.57));
		File clip = new File(Host.app().getCacheDir(), "clip.amr");
		clip.createNewFile();
		BmobFile voice = Host.upload(clip);
		mine.setVoice(voice);
		mine.setVoiceLength("00:03");
		mine.save(Host.app());
		Activity main = Host.toMain();
		// Clearing the saved address makes the service look the place up again while the edit
		// screen is open.
		PreUtils.getInstance().setValue(Host.app(), "key_address", "");
		row(main, 0).findViewById(R.id.d_edit).performClick();
		Activity edit = Host.next();
		assertTrue(edit instanceof EditDiaryActivity);
		EditText input = (EditText) edit.findViewById(R.id.notes_write_content);
		assertEquals("雾里看花", input.getText().toString());
		// The clip can't be played on this phone: it says so.
		edit.findViewById(R.id.notes_show_voice).performClick();
		assertEquals("语音播放失败了~", Host.toast());
		// The phone's own place comes in late, and the diary keeps its place.
		for (int i = 0; i < 100 && !("" + PreUtils.getInstance().getValue(Host.app(), "key_address")).contains("____"); i++) {
			Host.idle(100);
		}
		Host.idle(100);

		input.setText("雾散了");
		// Tapping the public switch turns the public diary private.
		edit.findViewById(R.id.notes_is_public).performClick();
		edit.findViewById(R.id.top_setting).performClick();
		Host.idle(200);
		assertEquals("更新成功!", Host.toast());
		assertTrue(edit.isFinishing());
		assertEquals(1, Host.count(Diary.class, "content", "雾散了"));
		assertEquals(1, Host.count(Diary.class, "state", Diary.State_Private));
		// The stored address is still Chengdu's, and the result's location keeps latitude 30.57,
		// not the device's.
		assertEquals(1, Host.count(Diary.class, "address", "成都____135"));
		Diary updated = (Diary) shadowOf(edit).getResultIntent().getSerializableExtra("diary");
		assertEquals(30.57, updated.getLocation().getLatitude(), 1e-6);
		// Delivers the result to main, whose first row then shows the new text.
		Host.result(main, edit);
		assertEquals("雾散了", ((TextView) row(main, 0).findViewById(R.id.d_content)).getText().toString());
	}
}
