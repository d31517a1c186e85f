package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;

public class EditDiaryTest extends AppTest {

	@Test
	public void editsMyUploadedDiaryFromItsRow() throws Exception {
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		Diary mine = new Diary();
		mine.setCreator(me);
		mine.setContent("雾里看花");
		mine.setState(Diary.State_Public);
		mine.setAddress("北京____168");
		mine.save(Host.app());
		Activity main = Host.toMain();
		row(main, 0).findViewById(R.id.d_edit).performClick();
		Activity edit = Host.next();
		assertTrue(edit instanceof EditDiaryActivity);
		EditText input = (EditText) edit.findViewById(R.id.notes_write_content);
		assertEquals("雾里看花", input.getText().toString());

		input.setText("雾散了");
		edit.findViewById(R.id.notes_is_public).performClick();
		edit.findViewById(R.id.top_setting).performClick();
		Host.idle(200);
		assertEquals("更新成功!", Host.toast());
		assertTrue(edit.isFinishing());
		assertEquals(1, Host.count(Diary.class, "content", "雾散了"));
		assertEquals(1, Host.count(Diary.class, "state", Diary.State_Private));
		Host.result(main, edit);
		assertEquals("雾散了", ((TextView) row(main, 0).findViewById(R.id.d_content)).getText().toString());
	}

	/** The first diary row of the main screen's list. */
}
