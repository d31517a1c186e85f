/*
 * Plays, praises, collects, visits and deletes one of the user's own diaries through the buttons
 * of its row on the main screen. A zero-byte clip is uploaded as the voice and registered with
 * ShadowMediaPlayer as 3000 ms long, and a create listener keeps the player's shadow so its state
 * can be read. Each action is then checked on the row's label and on the stored rows.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.row;
import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Collect;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import cn.bmob.v3.datatype.BmobFile;

/** The row's comment and edit actions open the screens that CommentTest and EditDiaryTest drive. */
public class DiaryRowTest extends AppTest {

	@Test
	public void praiseCollectPlayVisitAndDeleteFromMyDiaryRow() throws Exception {
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		File clip = new File(Host.app().getFilesDir(), "clip.amr");
		// Creates the file empty; its duration comes from the media info registered below.
		new FileOutputStream(clip).close();
		BmobFile voice = Host.upload(clip);
		Diary mine = new Diary();
		mine.setCreator(me);
		mine.setContent("雾里看花");
		mine.setState(Diary.State_Public);
		mine.setVoice(voice);
		mine.setVoiceLength("00:03");
		mine.save(Host.app());
		// Registers 3000 ms of media for the uploaded file's URL, the source the row is expected
		// to play from.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse(voice.getFileUrl())),
				new ShadowMediaPlayer.MediaInfo(3000, 0));
		final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer created, ShadowMediaPlayer shadow) {
				player[0] = shadow;
			}
		});
		Activity main = Host.toMain();

		assertEquals("语音 00:03''", text(row(main, 0), R.id.d_voice));
		row(main, 0).findViewById(R.id.d_voice).performClick();
		assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
		row(main, 0).findViewById(R.id.d_voice).performClick();
		// A second tap stops playback and releases the player, leaving it in END.
		assertEquals(ShadowMediaPlayer.State.END, player[0].getState());

		row(main, 0).findViewById(R.id.d_praise).performClick();
		Host.idle(200);
		// One praise stores a count of 1 and one score entry of 1; a second praise is refused with
		// a toast and the count stays 1.
		assertEquals("已赞 1", text(row(main, 0), R.id.d_praise));
		assertEquals(1, Host.count(Diary.class, "praiseNum", 1));
		assertEquals(1, Host.count(ScoreAction.class, "number", 1));
		row(main, 0).findViewById(R.id.d_praise).performClick();
		Host.idle(100);
		assertEquals("已经赞过了哦~", Host.toast());
		assertEquals(1, Host.count(Diary.class, "praiseNum", 1));

		row(main, 0).findViewById(R.id.d_collect).performClick();
		Host.idle(100);
		assertEquals("已收藏", text(row(main, 0), R.id.d_collect));
		assertEquals(1, Host.count(Collect.class, "uid", me.getObjectId()));
		// Collecting toggles: a second tap removes the Collect row and resets the label.
		row(main, 0).findViewById(R.id.d_collect).performClick();
		Host.idle(100);
		assertEquals("收藏", text(row(main, 0), R.id.d_collect));
		assertEquals(0, Host.count(Collect.class, "uid", me.getObjectId()));

		row(main, 0).findViewById(R.id.d_nickname).performClick();
		// The nickname opens the user's page, passing the user as the serializable extra "user".
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(me.getObjectId(), ((User) page.getSerializableExtra("user")).getObjectId());

		row(main, 0).findViewById(R.id.d_delete).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定删除这篇雾霾游记吗?", ((TextView) ask.findViewById(R.id.title)).getText().toString());
		// dialog_left confirms; the diary stays stored with state Delete, and the row no longer
		// has a content view.
		ask.findViewById(R.id.dialog_left).performClick();
		Host.idle(200);
		assertEquals("删除成功~", Host.toast());
		assertEquals(1, Host.count(Diary.class, "state", Diary.State_Delete));
		assertNull(row(main, 0).findViewById(R.id.d_content));
	}

	/** The first diary row of the main screen's list. */
}
