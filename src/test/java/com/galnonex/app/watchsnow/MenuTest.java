/*
 * Drives the main screen's menus through Host: changing the portrait from the album or the camera
 * with a crop step between, clearing the image cache, the update check against saved AppVersion
 * rows, the about and feedback screens, and the app wall. The results of the picker, crop and
 * camera are delivered with receiveResult. Host.Media is registered under the media store
 * authority for the camera path. The answer helper checks a dialog's title before tapping, so each
 * step acts on the dialog it expects.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.text;
import static com.galnonex.app.watchsnow.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Feedback;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import cn.bmob.v3.update.AppVersion;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

public class MenuTest extends AppTest {

	@Test
	public void myPortraitFromTheAlbumOrTheCameraIsCroppedAndUploaded() throws Exception {
		Host.user("amy@fog.cn", "pw", "amy");
		Activity main = Host.toMain();
		tap(main, R.id.r_my_portrait);
		answer("设置头像，选择照片来源", R.id.dialog_left); // 相册
		IntentForResult album = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// The album answers with a content uri, which must reach the crop request unchanged as its
		// data.
		shadowOf(main).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(photo));
		IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(photo, crop.intent.getData());
		// The crop answers with a 250 by 250 bitmap in the data extra; the app turns it into the
		// portrait file it uploads.
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, cropped);
		Host.idle(300);
		assertEquals("更改头像成功。", Host.toast());
		User amy = User.getCurrentUser(Host.app(), User.class);
		// The portrait's file url is read as a local path, and the file there must not be empty.
		assertTrue(new File(Uri.parse(amy.getPortrait().getFileUrl()).getPath()).length() > 0);

		// Registered under MediaStore's authority, Media receives the app's call and query, so the
		// camera request gets SHOT as its output and Media.scanned learns the target path.
		Robolectric.setupContentProvider(Host.Media.class, MediaStore.AUTHORITY);
		tap(main, R.id.r_my_portrait);
		answer("设置头像，选择照片来源", R.id.dialog_right); // 相机
		IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(Host.Media.SHOT, camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		FileOutputStream out = new FileOutputStream(Host.Media.scanned); // the camera app writes the photo
		out.write(new byte[100]);
		out.close();
		// The camera returns no data intent, so the crop must use the file the app asked the
		// camera to write, as a file uri of the scanned path.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		crop = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Uri.fromFile(new File(Host.Media.scanned)), crop.intent.getData());
	}

	@Test
	public void clearingTheImageCacheTellsTheSizeFreed() throws Exception {
		// Resets the loader so its disc cache is the app's cache folder; the 3000 bytes are
		// written there before the screen opens and reads the size.
		newImageLoader();
		File cache = StorageUtils.getCacheDirectory(Host.app());
		FileOutputStream out = new FileOutputStream(new File(cache, "photo"));
		out.write(new byte[3000]);
		out.close();
		Activity main = Host.toMain();
		// Formatting with the same Formatter keeps the expected text in step with the locale's
		// units.
		String size = Formatter.formatFileSize(Host.app(), 3000);
		assertEquals(size, text(main, R.id.r_clear_cache_num));
		tap(main, R.id.r_clear_cache);
		answer("清除图片之后，显示时会重新从网络加载，确定清除？", R.id.dialog_left);
		Host.idle(300);
		assertEquals("缓存图片清除完成,共释放" + size + "空间", Host.toast());
		assertFalse(new File(cache, "photo").exists());
	}

	@Test
	public void aNewerVersionShowsTheUpdateDialogAtStartAndFromTheMenu() throws Exception {
		version(18);
		Activity main = Host.toMain();
		// Advances the looper three seconds, so a start-up check posted within that time has run
		// before the latest dialog is read.
		shadowOf(main.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Host.idle(100);
		AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本", shadowOf(atStart).getTitle().toString());
		atStart.dismiss();
		tap(main, R.id.r_version);
		AlertDialog fromMenu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu shows a dialog of its own rather than showing the dismissed start-up one again.
		assertNotSame(atStart, fromMenu);
		assertEquals("发现新版本", shadowOf(fromMenu).getTitle().toString());
		version(17);
		tap(main, R.id.r_version);
		assertEquals("暂无更新", Host.toast());
		assertEquals("1.6.2", text(main, R.id.r_version_num));
	}

	@Test
	public void aboutHasTheFeedbackButton() throws Exception {
		Activity main = Host.toMain();
		tap(main, R.id.r_about_diary);
		Activity about = Host.next();
		assertTrue(about instanceof AboutActivity);
		assertEquals("关于", text(about, R.id.top_title));
		assertEquals("写个建议", text(about, R.id.top_setting));
		tap(about, R.id.top_setting);
		assertTrue(Host.next() instanceof FeedbackActivity);
	}

	@Test
	public void feedbackIsSavedAndGivesTenPointsOnlyWhenLoggedIn() throws Exception {
		// With no signed-in user the feedback is saved with a null feedbackUser, and no
		// ScoreAction row is made.
		Activity anonymous = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((TextView) anonymous.findViewById(R.id.feedback)).setText("夜里也能记吗");
		tap(anonymous, R.id.top_setting);
		assertTrue(anonymous.isFinishing());
		assertEquals(1, Host.count(Feedback.class, "feedbackUser", null));
		assertEquals(0, Host.count(ScoreAction.class, null, null));

		Host.user("amy@fog.cn", "pw", "amy");
		Activity main = Host.toMain();
		tap(main, R.id.r_feedback);
		Activity feedback = Host.next();
		((TextView) feedback.findViewById(R.id.feedback)).setText("地图能再大一点吗");
		tap(feedback, R.id.top_setting);
		assertTrue(feedback.isFinishing());
		assertTrue(Host.toast().startsWith("反馈成功!"));
		assertEquals(1, Host.count(Feedback.class, "feedbackContent", "地图能再大一点吗"));
		// Once signed in, sending feedback adds one ScoreAction whose totalNumber is 15, and the
		// main screen shows that figure as the score.
		assertEquals(1, Host.count(ScoreAction.class, "totalNumber", 15));
		assertEquals("积分:15", text(main, R.id.my_score));
	}

	@Test
	public void moreAppsShowsTheAppWall() throws Exception {
		Activity main = Host.toMain();
		tap(main, R.id.l_more_app);
		AlertDialog wall = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(wall.isShowing());
		assertEquals("应用推荐", shadowOf(wall).getTitle().toString());
	}

	/** The image loader of a new process, keeping its disc cache in this app's cache folder. */
	private static void newImageLoader() {
		// The loader is a singleton that lives beyond one test, so it is destroyed if it was set
		// up. Clearing ImgLoaderMgr's static loader makes the app build it again.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
		ReflectionHelpers.setStaticField(ImgLoaderMgr.class, "loader", null);
	}

	private static void version(int code) throws Exception {
		AppVersion v = new AppVersion();
		// The check compares this version_i, so 18 counts as newer than the app and 17 does not.
		v.version_i = code;
		v.save(Host.app());
	}

	/** Taps a button of the app's MyDialog. */
	private static void answer(String title, int button) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Checking the title first makes sure the tap lands on the dialog the step expects.
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(button).performClick();
		Host.idle(100);
	}
}
