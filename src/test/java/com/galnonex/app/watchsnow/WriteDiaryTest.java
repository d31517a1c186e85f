/*
 * Drives WriteDiaryActivity from the main screen: text, a photo picked from the album, a voice
 * clip recorded by holding a button, a typed place and privacy, then submitting. It checks the
 * stored Diary and the 10 points the diary earns. @Config picks one of two MediaRecorder shadows
 * for each test: Mic leaves a 3 s clip, and BusyMic fails to prepare. The last test covers the
 * refusals and the drafts that the back key keeps in DBDao rather than in the backend. write()
 * opens the writer and waits for its place, and diaries() reads every Diary row back.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.row;
import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

public class WriteDiaryTest extends AppTest {

	/**
	 * The device's microphone: a recording leaves a 3 s clip in the file the app names; stopped at
	 * once, it has no sound yet and fails, as a device's does.
	 */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * Wall-clock time of the last start, which stop compares against to refuse clips under 500
		 * ms.
		 */
		private long started;

		@Implementation
		@Override
		protected void start() {
			super.start();
			started = System.currentTimeMillis();
			try {
				// Creates an empty file at the output path the app set, so the voice file exists
				// when the app later reads or uploads it.
				new FileOutputStream(getOutputPath()).close();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// Registers that file with ShadowMediaPlayer as 3000 ms long with no preparation
			// delay. A MediaPlayer opened on it therefore reports 3 s, which is where the test's
			// 00:03 comes from.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(),
					Uri.fromFile(new File(getOutputPath()))), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}

		@Implementation
		@Override
		protected void stop() {
			// An immediate down and up reaches here well within 500 ms, so stop throws instead of
			// finishing the clip.
			if (System.currentTimeMillis() - started < 500) {
				throw new RuntimeException("stop failed: no sound recorded");
			}
			super.stop();
		}
	}

	/** A microphone that another app holds: it can't be prepared, so it can't start. */
	@Implements(MediaRecorder.class)
	public static class BusyMic extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void prepare() {
			// raise lets the checked IOException leave prepare, whose override declares no throws
			// clause.
			WriteDiaryTest.<RuntimeException>raise(new IOException("prepare failed"));
		}

		@Implementation
		@Override
		protected void start() {
			// If the app calls start after the failed prepare, it gets the IllegalStateException
			// that an unprepared recorder gives.
			throw new IllegalStateException("start called in an invalid state");
		}
	}

	/**
	 * The cast to T is erased at run time, so any Throwable passes through unchecked. The caller
	 * names RuntimeException as T to satisfy the compiler.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void raise(Throwable t) throws T {
		throw (T) t;
	}

	@Test
	@Config(shadows = Mic.class)
	public void writesADiaryWithPhotoVoicePlaceAndPrivacyAndSubmitsIt() throws Exception {
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		Activity main = Host.toMain();
		Activity write = write(main);
		assertEquals("北京:168", text(write, R.id.locationResult));
		((EditText) write.findViewById(R.id.notes_write_content)).setText("雾里看花");

		write.findViewById(R.id.notes_take_albums).performClick();
		// The album tap must start an activity for a result with ACTION_GET_CONTENT. The same
		// intent is reused below to deliver the picked image.
		Intent album = shadowOf(write).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		Host.Media.picture = new File(Environment.getExternalStorageDirectory(), "DCIM/fog.jpg");
		Host.Media.picture.getParentFile().mkdirs();
		FileOutputStream photo = new FileOutputStream(Host.Media.picture);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo);
		photo.close();
		// The JPEG is written to Host.Media.picture before Host.Media is registered as the
		// MediaStore provider and the content URI result arrives.
		Robolectric.setupContentProvider(Host.Media.class, MediaStore.AUTHORITY);
		shadowOf(write).receiveResult(album, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(View.VISIBLE, write.findViewById(R.id.notes_show_img).getVisibility());

		View record = write.findViewById(R.id.notes_take_voice);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Host.idle(2100); // held over 2 s: the button times the press with the wall clock
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		// The 3 s shown comes from the duration Mic registered, not from the 2.1 s the button was
		// held.
		assertEquals("00:03''", text(write, R.id.notes_show_voice));

		((EditText) write.findViewById(R.id.locationResult)).setText("成都春熙路"); // a place typed in
		// One click turns the diary private. The button text then starts with 不公开, and the saved
		// state is State_Private.
		write.findViewById(R.id.notes_is_public).performClick();
		assertTrue(text(write, R.id.notes_is_public).startsWith("不公开"));
		// top_setting submits. After 300 ms the writer is finishing, and its result handed to main
		// puts the new diary in the first row.
		write.findViewById(R.id.top_setting).performClick();
		Host.idle(300);
		assertTrue(write.isFinishing());
		Host.result(main, write);
		assertEquals("雾里看花", text(row(main, 0), R.id.d_content));

		List<Diary> stored = diaries();
		assertEquals(1, stored.size());
		Diary d = stored.get(0);
		assertEquals("雾里看花", d.getContent());
		assertEquals(Diary.State_Private, d.getState());
		assertEquals(me.getObjectId(), d.getCreator().getObjectId());
		assertEquals("成都春熙路", d.getAddress());
		// The typed place replaces only the address; the stored location still has latitude 39.9.
		assertEquals(39.9, d.getLocation().getLatitude(), 1e-6);
		// Both file URLs are read as local paths. The image must have bytes, while the voice file
		// only has to exist, since Mic leaves it empty.
		assertTrue(new File(Uri.parse(d.getImage().getFileUrl()).getPath()).length() > 0);
		assertTrue(new File(Uri.parse(d.getVoice().getFileUrl()).getPath()).exists());
		assertEquals("00:03", d.getVoiceLength());
		assertEquals(1, Host.count(ScoreAction.class, "number", 10));
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void aMicrophoneThatCannotStartRecordsNothing() throws Exception {
		Host.user("ann@fog.cn", "123456", "Ann");
		Activity write = write(Host.toMain());
		View record = write.findViewById(R.id.notes_take_voice);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// The failure toast comes on the press itself, because prepare fails at once.
		assertEquals("录音失败", Host.toast());
		Host.idle(2100);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Dialog shown = ShadowDialog.getLatestDialog();
		// After release no dialog may be left showing; no dialog at all also passes.
		assertFalse(shown != null && shown.isShowing());
		assertEquals(View.GONE, write.findViewById(R.id.notes_show_voice).getVisibility());
	}

	@Test
	@Config(shadows = Mic.class)
	public void aShortClipOrNothingWrittenIsRefusedAndBackKeepsADraft() throws Exception {
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		Activity main = Host.toMain();
		Activity write = write(main);
		View record = write.findViewById(R.id.notes_take_voice);
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Down and up with no idle between them give Mic's stop less than 500 ms, so the clip is
		// refused and nothing is shown.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("录音时间太短~", Host.toast());
		assertEquals(View.GONE, write.findViewById(R.id.notes_show_voice).getVisibility());
		// Submitting with nothing written shows a toast and keeps the writer open.
		write.findViewById(R.id.top_setting).performClick();
		assertEquals("什么都没写哦亲~", Host.toast());
		assertFalse(write.isFinishing());
		// Back with nothing written closes the writer and keeps no draft, so the no-upload count
		// stays 0.
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(write.isFinishing());
		assertEquals(0, DBDao.getInstance(Host.app()).getNoUploadNumber(me));

		write = write(main);
		((EditText) write.findViewById(R.id.notes_write_content)).setText("半路上");
		// Back with text saves a local draft instead of submitting. Afterwards there is one DBDao
		// draft and no Diary row in the backend.
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(write.isFinishing());
		assertEquals("已经缓存在\"未上传雾霭\"栏目里~", Host.toast());
		List<Diary> drafts = DBDao.getInstance(Host.app()).getAllDiarys(me);
		assertEquals(1, drafts.size());
		assertEquals("半路上", drafts.get(0).getContent());
		// With no place typed, the draft's address is the located city and AQI joined by four
		// underscores, not the 北京:168 the field shows.
		assertEquals("北京____168", drafts.get(0).getAddress());
		assertEquals(0, diaries().size());
		Host.result(main, write); // a draft is no row of my diaries
		assertNull(row(main, 0).findViewById(R.id.d_content));

		write = write(main);
		((EditText) write.findViewById(R.id.notes_write_content)).setText("又一篇");
		((EditText) write.findViewById(R.id.locationResult)).setText("成都春熙路");
		write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The assertion expects get(0) to be this newer draft rather than 半路上, and its typed place
		// to be kept as typed.
		assertEquals("成都春熙路", DBDao.getInstance(Host.app()).getAllDiarys(me).get(0).getAddress());
	}

	/** Taps the main screen's write button and waits for the writer's place. */
	private static Activity write(Activity main) throws Exception {
		// button returns null if no Button is labelled 写日记, and performClick then throws a
		// NullPointerException.
		button(main.getWindow().getDecorView(), "写日记").performClick();
		Activity write = Host.next();
		assertTrue(write instanceof WriteDiaryActivity);
		// Polls up to 100 times, idling 100 ms each, until locationResult has text. It returns
		// anyway once the polls run out.
		for (int i = 0; i < 100 && text(write, R.id.locationResult).isEmpty(); i++) {
			Host.idle(100);
		}
		return write;
	}

	/**
	 * Depth-first search that returns the first Button whose text equals the label, or null. For a
	 * view that is not a ViewGroup, the loop ends at once.
	 */
	private static View button(View v, String text) {
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = button(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<Diary> diaries() throws Exception {
		final List<Diary> found = new ArrayList<Diary>();
		// The query has no conditions, so it asks for every Diary row. found is filled in the
		// listener and is read only after Host.idle(50); an error leaves it empty.
		new BmobQuery<Diary>().findObjects(Host.app(), new FindListener<Diary>() {
			@Override
			public void onSuccess(List<Diary> list) {
				found.addAll(list);
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
		Host.idle(50);
		return found;
	}
}
