/*
 * Drives a Robolectric-hosted app the way a device, its system and its user would. Static helpers
 * place a GPS fix, launch activities from their intents and create the services those activities
 * ask for. They also pump the main looper, so work posted from background threads lands before a
 * test asserts. Starting an activity always goes through start, which builds it with setup, idles
 * and then drains the queued service intents. Further helpers make backend rows (users, diaries,
 * files, collections) and read views, toasts and counts, and most of them idle briefly afterwards
 * so the callbacks run before a result is returned.
 */
package com.galnonex.app.watchsnow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Collect;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UploadFileListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import aqi.AqiServer;

/**
 * Does the host's part for the start and the tests: what a device has (a location fix, the
 * air-quality page behind the proxy settings), the user's launcher tap, and the hand-over
 * of each activity that the app starts.
 */
public final class Host {

	/**
	 * The application Robolectric built for the current test; startServices compares it with
	 * hosted to tell when a new test has begun.
	 */
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A location fix in Android's LocationManager and the air-quality page on this machine. */
	public static void device(double latitude, double longitude) throws Exception {
		// The local air-quality server is started first. The fix goes only into the shadow
		// LocationManager, so getLastKnownLocation for GPS_PROVIDER returns it.
		AqiServer.start();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Runs the main looper for the given time, letting background threads post to it. */
	public static void idle(long millis) throws InterruptedException {
		// The body always runs at least once, even for zero or negative millis. Each round
		// advances the looper clock by 50 ms and sleeps 20 ms of real time, so other threads can
		// post. For 100 ms that is about five rounds, or about 250 ms of looper time.
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** The user's tap on the launcher icon. */
	public static Activity launch() throws Exception {
		// The launch intent names the launcher activity; if the manifest declares none it is null,
		// and start fails on getComponent.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	/** Builds and shows the activity that the app started last, as the system would. */
	public static Activity next() throws Exception {
		// Takes the intent off Robolectric's queue of started activities, so each one is handed
		// over once; null when nothing was started since the last call.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	private static Activity start(Intent intent) throws Exception {
		// An intent without an explicit component fails here, because the class is resolved from
		// the component's class name.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible in that order, as the system
		// does before a screen shows.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle(100);
		// Services are drained after every activity start, because an activity may ask for one
		// while it is being created.
		startServices();
		return activity;
	}

	/**
	 * The application for which running was last filled; a different application means a new test,
	 * so the set is reset.
	 */
	private static Application hosted;
	/**
	 * Class names of the services already created for hosted; a second start of a listed service
	 * is dropped, so onCreate never runs twice.
	 */
	private static Set<String> running = new HashSet<String>();

	/** Creates each service the app asked for, once while it runs, as the system would. */
	public static void startServices() throws Exception {
		if (hosted != app()) {
			hosted = app();
			running.clear();
		}
		Intent intent;
		// Drains every queued service intent, and calls startCommand with flags 0 and start id 1.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (running.add(name)) {
				Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
						.create().startCommand(0, 1);
			}
		}
		idle(100);
	}

	/** From the launcher to the main screen: the guide on a first launch, by itself later. */
	public static Activity toMain() throws Exception {
		Activity welcome = launch();
		idle(200);
		// A visible wa1 marks the first-launch guide. Without it the welcome screen moves on by
		// itself, and idling 1600 ms lets that happen.
		if (welcome.findViewById(R.id.wa1).getVisibility() == View.VISIBLE) {
			ViewPager guide = (ViewPager) welcome.findViewById(R.id.welcome_page);
			// Steps through pages 1 to 3 one at a time, idling after each so every page change is
			// handled before enter is tapped.
			for (int page = 1; page < 4; page++) {
				guide.setCurrentItem(page);
				idle(50);
			}
			welcome.findViewById(R.id.enter).performClick();
		} else {
			idle(1600);
		}
		// The main activity is whatever the welcome screen started; next returns null if it has
		// started nothing yet.
		Activity main = next();
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		boolean located = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null;
		// With a fix, the app looks up the air quality on a thread of its own: wait for it.
		for (int i = 0; i < 100 && located
				&& !("" + PreUtils.getInstance().getValue(app(), "key_address")).contains("____"); i++) {
			// Each round idles 100 ms, for at most 100 rounds (about 10 s of looper time), until
			// key_address contains "____", as in "上海____86". The string concatenation turns a null
			// value into "null", so the check cannot throw.
			idle(100);
		}
		// A further 500 ms lets the screen handle what it posts after the lookup.
		idle(500);
		return main;
	}

	/** Hands a finished activity's result back to the activity that started it. */
	public static void result(Activity caller, Activity finished) throws Exception {
		// Passes the finished activity's start intent, result code and result intent to the
		// caller, which is how the caller's onActivityResult runs.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle(100);
	}

	/** A user on the backend, signed up and logged in. */
	public static User user(String email, String password, String nickName) throws Exception {
		User user = new User();
		// The address serves as both username and email, and extras holds Utils.hashPassword of
		// the password.
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword(password);
		user.setExtras(Utils.hashPassword(password));
		user.setNickName(nickName);
		user.signUp(app(), new SaveListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				// A rejected sign-up throws from the callback, so the test fails instead of going
				// on without a user.
				throw new AssertionError(msg);
			}
		});
		idle(50);
		// Reads the signed-in user back after 50 ms of idling, so the sign-up callback has had
		// time to run.
		return User.getCurrentUser(app(), User.class);
	}

	/** How many rows of the table the backend holds, where the field equals the value. */
	public static <T> int count(Class<T> table, String field, Object value) throws Exception {
		BmobQuery<T> query = new BmobQuery<T>();
		// A null field leaves the query unfiltered, so every row of the table is counted.
		if (field != null) {
			query.addWhereEqualTo(field, value);
		}
		// A one-element array lets the anonymous listener write the result. The -1 is returned
		// when onFailure ran, or when no callback came within the 50 ms of idling.
		final int[] count = {-1};
		query.count(app(), table, new CountListener() {
			@Override
			public void onSuccess(int n) {
				count[0] = n;
			}

			@Override
			public void onFailure(int code, String msg) {
			}
		});
		idle(50);
		return count[0];
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	public static String text(View parent, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if no
		// view has the id.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	public static void tap(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		idle(100);
	}

	/** The diary row at the index in the list on the screen. */
	public static View row(Activity activity, int index) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Child views exist only for the rows on screen, so the adapter position is the header
		// count plus index, minus the first visible position. With one header and no scrolling,
		// index 0 is child 1; a row off screen gives null.
		return list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
	}

	/** A diary on the backend. */
	public static Diary diary(User creator, String content, int state, BmobGeoPoint place) throws Exception {
		Diary diary = new Diary();
		diary.setCreator(creator);
		diary.setNickName(creator.getNickName());
		diary.setContent(content);
		diary.setState(state);
		diary.setLocation(place);
		// save is called without a listener; the 20 ms idle gives it time to finish before the
		// diary is returned.
		diary.save(app());
		idle(20);
		return diary;
	}

	/** The file, uploaded to the backend's file store. */
	public static BmobFile upload(File file) throws Exception {
		BmobFile stored = new BmobFile(file);
		stored.upload(app(), new UploadFileListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int code, String msg) {
				throw new AssertionError(msg);
			}
		});
		idle(50);
		return stored;
	}

	/** The user's collection of the diary, on the backend. */
	public static void collect(String uid, Diary diary) {
		Collect collect = new Collect();
		collect.setUid(uid);
		collect.setDiary(diary);
		// Unlike the other backend helpers, no idle follows this save.
		collect.save(app());
	}

	/** The device's media store: it names the file the camera is to write, and where a picked picture lies. */
	public static class Media extends ContentProvider {
		/**
		 * The uri that every call answers with as EXTRA_STREAM; tests compare the camera's
		 * EXTRA_OUTPUT with it.
		 */
		static final Uri SHOT = Uri.parse("content://media/external/images/media/8");
		/**
		 * scanned keeps the path from the last call. picture must be set before query is used, or
		 * query throws NullPointerException.
		 */
		static String scanned;
		static File picture;

		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Records the path argument and answers with SHOT, whatever the method name is.
			scanned = path;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, SHOT);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Answers every query with one row whose DATA column holds picture's absolute path,
			// whatever uri, columns or selection are asked for.
			MatrixCursor row = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			row.addRow(new Object[] { picture.getAbsolutePath() });
			return row;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not kept: insert gives no uri, and delete and update report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}
