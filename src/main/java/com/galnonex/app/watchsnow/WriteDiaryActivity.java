/*
 * Composes a diary entry from text, an optional photo from the camera or a picked image, an
 * optional recorded voice clip, a location and a public/private state, then either uploads it or
 * caches it locally. A location response broadcast reaches the handler, which fills the location
 * field and coordinates; image results and recordings set filePath and voicePath. All of these
 * live in shared fields that saveInfoToDB and submitDiary copy into the same Diary bean.
 * Submitting chains the image upload, then the voice upload, then the diary save, with each step
 * starting only when the previous one succeeds. Leaving with back or the top menu stores the bean
 * through DBDao instead.
 */
package com.galnonex.app.watchsnow;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.RecordButton;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.FogUtils;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.NetTypeUtils;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.stat.EasyActivity;

import java.io.File;
import java.io.IOException;

public class WriteDiaryActivity extends EasyActivity implements View.OnClickListener {
	private View image, albums;
	private TextView back;
	private TextView title;
	private TextView submit;
	private TextView isPublic;
	private ImageView showImg;
	private TextView showVoice;
	private EditText input, locationInput;
	private View cancelImg, reLocation;
	private View cancelVoice;
	private ProgressBar progress;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the
	 * relocation page uses the literal 985 instead.
	 */
	private static final int RESULT_CAPTURE_IMAGE_FROM_ALBUMS = 1;
	private static final int RESULT_CAPTURE_IMAGE_FROM_PHOTO = 2;
	private static final int RESULT_CAPTURE_RECORDER_SOUND = 3;
	/**
	 * Absolute path the camera was told to write to, or null after a gallery pick;
	 * onActivityResult falls back to it when the result carries no usable uri.
	 */
	private String tempPath = null;
	/**
	 * Playback position in milliseconds, saved on pause and restored after start; reset to 0 when
	 * playback completes or a new clip is recorded.
	 */
	private int seek = 0;
	private RecordButton voice;
	/**
	 * Local path of the attached image, null when none; initImage replaces it with the path of its
	 * resized copy.
	 */
	private String filePath = null;
	/**
	 * Diary being edited: from the "diary" extra, or created on the first save or submit; the same
	 * object is cached, uploaded and returned as the result.
	 */
	private Diary bean;
	private String voicePath = null;
	private String voiceLength = null;
	private MediaPlayer player = null;
	/**
	 * Intent extra key for the hint shown in the empty content field.
	 */
	public static final String INPUT_HINT_KEY = "input_hit_key";
	private String name = null;
	private int type;
	private boolean isForceNeedImg;
	public static final String FORCE_NEED_IMAGE = "force_need_image";
	public static final String FORCE_ONLY_ONE_IMAGE = "force_only_one_image";
	public static final String NAME_KEY = "name_key";
	public static final String TYPE_KEY = "type_key";
	public static final String FORCE_INPUT_LENGTH = "force_input_length";
	public static final String FORCE_TO_HIDE_3TAB = "force_to_gone_3tab";
	/**
	 * Maximum content length, enforced by a LengthFilter; defaults to 10000 when the extra is
	 * absent.
	 */
	private int maxInputLength;
	private boolean forceUpload;
	public final static String FORCE_UPLOAD = "from_other";
	/**
	 * Both coordinates at 0.0 means unknown, and the save paths then refill them from the stored
	 * preferences.
	 */
	private double longitude;
	private double latitude;
	/** The text that setFog last showed in the location field for the stored address. */
	private String location;
	/**
	 * Created during field initialisation, so it runs on the thread that builds the activity;
	 * message 1 comes only from the location receiver.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The progress bar is hidden for every message, whatever its what value.
			progress.setVisibility(View.INVISIBLE);
			switch (msg.what) {

			case 1:
				locationInput.setText(""
						+ PreUtils.getInstance().getValue(
								getApplicationContext(), FData.Key_Address));
				FogUtils.setFog(getApplication(), locationInput);
				// Remembering the shown text lets the save paths tell an untouched field from one
				// the user has edited.
				location = locationInput.getText().toString();
				String la = PreUtils.getInstance().getValue(
						getApplicationContext(), FData.Key_Latitude);
				String lo = PreUtils.getInstance().getValue(
						getApplicationContext(), FData.Key_Longitude);
				// Coordinates are overwritten only when both stored values are present, so a
				// half-stored pair keeps the previous values.
				if (!TextUtils.isEmpty(la) && !TextUtils.isEmpty(lo)) {
					latitude = Double.parseDouble(la);
					longitude = Double.parseDouble(lo);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Registered in onResume and unregistered in onPause, so location responses that arrive while
	 * paused are never seen.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					FData.Action_Response_Location)) {
				handler.sendEmptyMessage(1);
			}

		}
	};
	// 2 = public, 1 = private
	private int state = Diary.State_Public;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request is only sent with a network; the answer comes back through receiver and
		// handler, so the location may stay empty.
		if (NetTypeUtils.hasNetWork(getApplicationContext())) {
			Utils.sendBroadcast(this, FData.Action_Request_Location);
		}
		// findView must run before setDefaultData and initVoice because both write to the views it
		// looks up.
		setContentView(R.layout.activity_write_diary);
		findView();
		setDefaultData();
		setListener();
		initVoice();
	}

	private void setListener() {
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		cancelImg.setOnClickListener(this);
		cancelVoice.setOnClickListener(this);
		reLocation.setOnClickListener(this);
		image.setOnClickListener(this);
		albums.setOnClickListener(this);
		showVoice.setOnClickListener(this);
		isPublic.setOnClickListener(this);
	}

	/**
	 * Reads the starting intent's extras; a passed "diary" is applied last, so its image, voice
	 * and type replace those taken from the extras.
	 */
	private void setDefaultData() {
		name = getIntent().getStringExtra(NAME_KEY);
		isForceNeedImg = getIntent().getBooleanExtra(FORCE_NEED_IMAGE, false);
		type = getIntent().getIntExtra(TYPE_KEY, 0);
		maxInputLength = getIntent().getIntExtra(FORCE_INPUT_LENGTH, 10000);
		String fp = getIntent().getStringExtra("insert_filepath");
		// A supplied image path is kept only if the file exists, so a stale path is ignored.
		if (fp != null && new File(fp).exists()) {
			filePath = fp;
		}
		forceUpload = getIntent().getBooleanExtra(FORCE_UPLOAD, false);
		if (name != null) {

			title.setText(name);
		}

		initNotes();
		// initImage copies the file, so filePath ends up pointing at the copy rather than the
		// supplied file.
		if (filePath != null && new File(filePath).exists()) {
			initImage();
		}
		String hint = getIntent().getStringExtra(INPUT_HINT_KEY);
		if (hint != null) {
			input.setHint(hint);
		}
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxInputLength) });

		// The filter already stops typing past the limit; this watcher only warns with a toast,
		// and because it uses >= it also fires when the text is exactly at the limit.
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s != null && s.toString().length() >= maxInputLength) {
					showMsg("最多只能输入" + maxInputLength + "个字哦~");
				}

			}
		});
		// Draws the default public state; valueViews draws it again if a diary overrides it.
		showPublicState();
		bean = (Diary) getIntent().getSerializableExtra("diary");
		if (bean != null) {
			valueViews(bean);
		}
	}

	/**
	 * The image and voice are shown only when their files exist, yet the last three lines copy the
	 * diary's paths unconditionally; the save paths therefore check file existence again.
	 */
	private void valueViews(Diary diary) {

		if (!TextUtils.isEmpty(diary.getImglocalUri())
				&& new File(diary.getImglocalUri()).exists()) {
			showImg.setVisibility(View.VISIBLE);
			cancelImg.setVisibility(View.VISIBLE);
			filePath = diary.getImglocalUri();
			ImgLoaderMgr.getInstance(getApplicationContext()).displayBig(
					getApplicationContext(), showImg,
					("file://" + diary.getImglocalUri()),
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							showImg.setScaleType(ImageView.ScaleType.FIT_XY);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedBitmap) {
							showImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

		}

		if (!TextUtils.isEmpty(diary.getVoiceUri())
				&& new File(diary.getVoiceUri()).exists()) {
			voicePath = diary.getVoiceUri();
			voiceLength = diary.getVoiceLength();
			// The duration label is the stored length followed by a double quote.
			showVoice.setText(diary.getVoiceLength() + "\"");
			showVoice.setVisibility(View.VISIBLE);
			cancelVoice.setVisibility(View.VISIBLE);

		}
		state = diary.getState();
		showPublicState();
		locationInput.setText("" + diary.getAddress());
		if (diary.getLocation() != null) {
			longitude = diary.getLocation().getLongitude();
			latitude = diary.getLocation().getLatitude();
		}
		input.setText(diary.getContent());
		type = bean.getType();
		voicePath = diary.getVoiceUri();
		voiceLength = diary.getVoiceLength();
		filePath = diary.getImglocalUri();
	}

	/**
	 * Reuses the shared top bar: top_menu becomes back, top_setting becomes submit, and top_write
	 * is hidden; the image and voice views stay hidden until there is something to show.
	 */
	private void findView() {
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0,
				R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("写一篇雾霭");

		submit = (TextView) findViewById(R.id.top_setting);
		submit.setText("提交");
		submit.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ys_action_bar_sure, 0);
		submit.setVisibility(View.VISIBLE);
		findViewById(R.id.top_write).setVisibility(View.GONE);

		progress = (ProgressBar) findViewById(R.id.c_progressbar);
		progress.setVisibility(View.INVISIBLE);

		showImg = (ImageView) findViewById(R.id.notes_show_img);
		showImg.setVisibility(View.GONE);

		cancelImg = findViewById(R.id.notes_img_cancel);
		cancelImg.setVisibility(View.GONE);

		showVoice = (TextView) findViewById(R.id.notes_show_voice);
		showVoice.setVisibility(View.GONE);
		showVoice.setClickable(true);

		cancelVoice = findViewById(R.id.notes_voice_cancel);
		cancelVoice.setVisibility(View.GONE);

		input = (EditText) findViewById(R.id.notes_write_content);

		locationInput = (EditText) findViewById(R.id.locationResult);
		reLocation = findViewById(R.id.reLocationMySelf);

		image = findViewById(R.id.notes_take_pictrue);
		albums = findViewById(R.id.notes_take_albums);
		isPublic = (TextView) findViewById(R.id.notes_is_public);

		voice = (RecordButton) findViewById(R.id.notes_take_voice);
		voice.setVisibility(View.VISIBLE);
	}

	/**
	 * onStart pauses any playback and saves its position, so the recording does not overlap a
	 * playing clip; canRecord never refuses.
	 */
	private void initVoice() {
		voice.setPressDrawable(R.drawable.top_title_press);
		voice.setNormalDrawable(R.drawable.shadow);
		voice.setClickable(true);
		voice.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {

			@Override
			public void onStart() {
				if (player != null && player.isPlaying()) {
					player.pause();
					seek = player.getCurrentPosition();
				}
			}

			@Override
			public void onFinishedRecord(String audioPath, String title) {
				// The record button's title argument is used as the clip length shown and saved
				// with the diary.
				voicePath = audioPath;
				voiceLength = title;
				showVoice.setVisibility(View.VISIBLE);
				showVoice.setText(title + "''");
				cancelVoice.setVisibility(View.VISIBLE);
				if (bean != null) {
					bean.setVoiceUri(audioPath);
					bean.setVoiceLength(voiceLength);
				}
				// An existing player is released, and seek is reset so playback starts at the new
				// clip's beginning: showVoice creates the player on the new file, with its
				// completion listener, at the next tap.
				if (player != null) {
					player.release();
					player = null;
				}
				seek = 0;

			}

			@Override
			public boolean canRecord() {
				return true;
			}
		});

	}

	/**
	 * With fromTake, the camera writes the photo into sdcardTempFile via EXTRA_OUTPUT; a gallery
	 * pick passes null, so its result must carry a uri.
	 */
	private void takePicture(File sdcardTempFile, boolean fromTake) {
		tempPath = sdcardTempFile == null ? null : sdcardTempFile
				.getAbsolutePath();
		if (fromTake) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(sdcardTempFile));
			startActivityForResult(intent, RESULT_CAPTURE_IMAGE_FROM_PHOTO);
		} else {
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent,
					RESULT_CAPTURE_IMAGE_FROM_ALBUMS);
		}

	}

	private void initNotes() {

	}

	/**
	 * Joins the content, image path and voice path in createSaveInput.
	 */
	private final static String separator = "#-_-#<z<!!-_-!!>z>#-_-#";

	/**
	 * Saves to the local database, which may do nothing, and then returns bean as the result,
	 * which is null when nothing was saved and no diary was passed in.
	 */
	private void finish(boolean saveNoteInfo) {
		saveInfoToDB();

		Intent intent = new Intent();
		intent.putExtra("diary", bean);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Uses the same content test as submitDiary but fails silently: with no text, no existing
	 * image and no existing voice file, or with a required image missing, nothing is stored.
	 */
	private void saveInfoToDB() {
		String content = input.getText().toString();
		boolean hasVoice = !TextUtils.isEmpty(voicePath)
				&& new File(voicePath).exists();
		boolean hasSetImg = !TextUtils.isEmpty(filePath)
				&& new File(filePath).exists();
		boolean hasContent = !TextUtils.isEmpty(content);
		boolean notInput = false;
		if (!hasContent && !hasSetImg && !hasVoice) {
			notInput = true;
		}
		if (notInput || isForceNeedImg && !hasSetImg) {
			return;
		}
		hideSoftInput();
		if (bean == null) {
			bean = new Diary();
		}
		bean.setType(type);
		bean.setClientTime(System.currentTimeMillis());
		bean.setState(state);
		bean.setAuthorState(Diary.Author_State_Yes);
		// A field left as setFog showed the stored address keeps the stored form; a place typed in
		// is kept as typed.
		if (TextUtils.isEmpty(locationInput.getText())
				|| locationInput.getText().toString().equals(location)) {
			bean.setAddress(""
					+ PreUtils.getInstance().getValue(
							getApplicationContext(),
							FData.Key_Address));
		} else {
			bean.setAddress(locationInput.getText().toString());
		}
		// Coordinates still at 0.0 from start-up, a failed relocation or a location response that
		// never arrived are filled from the stored preferences.
		if (latitude == 0.0 && longitude == 0.0) {
			String la = PreUtils.getInstance().getValue(
					getApplicationContext(), FData.Key_Latitude);
			String lo = PreUtils.getInstance().getValue(
					getApplicationContext(), FData.Key_Longitude);
			if (!TextUtils.isEmpty(la) && !TextUtils.isEmpty(lo)) {
				latitude = Double.parseDouble(la);
				longitude = Double.parseDouble(lo);
			}
		}
		// A failing geo point constructor is only logged, so the bean keeps whatever location it
		// had.
		try {
			bean.setLocation(new BmobGeoPoint(longitude, latitude));

		} catch (Exception e) {
			e.printStackTrace();
		}
		bean.setContent(input.getText().toString());
		bean.setCreator(User.getCurrentUser(getApplication(), User.class));
		bean.setTitle("");
		bean.setNickName(bean.getCreator().getNickName());
		bean.setImglocalUri(filePath);
		bean.setVoiceLength(voiceLength);
		bean.setVoiceUri(voicePath);
		// The local id is taken from the insert only when the bean had none (below 0) and the
		// insert returned a positive id; a positive id also triggers the "cached" toast.
		long insertId = DBDao.getInstance(getApplicationContext())
				.insertDiary(bean, getApplicationContext());
		if (bean.getLocalId() < 0 && insertId > 0) {
			bean.setLocalId(insertId);
		}
		if (insertId > 0) {
			Utils.showMsg(getApplication(), "已经缓存在\"未上传雾霭\"栏目里~");
		}
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * Back saves and finishes before the default key handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish(true);
			break;

		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Example: content "hi", image "/a.jpg" and voice "/b.amr" give "hi", separator, "/a.jpg",
	 * separator, "/b.amr".
	 */
	private String createSaveInput() {
		return input.getText().toString() + separator + filePath + separator
				+ voicePath;
	}

	private void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Picks a power-like divisor from the larger side ratio. Example: 4000x3000 against 1000x1000
	 * gives ratios 4 and 3, picks 4, which falls in [3, 6.5) and yields 4.
	 */
	private int calculateInSampleSize(int srcWidth, int srcHeight,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (srcHeight > reqHeight || srcWidth > reqWidth) {

			// Calculate ratios of width and height to requested width and
			// height
			final float widthRatio = (float) srcWidth / (float) reqWidth;
			final float heightRatio = (float) srcHeight / (float) reqHeight;

			// Choose the larger ratio as the base for inSampleSize
			final float inSampleSizeChoose = widthRatio > heightRatio ? widthRatio
					: heightRatio;
			// Ratio 2.7 truncates to 2, 5 maps to 4, 7 maps to 8, and 9.3 truncates to 9; a source
			// within the requested size stays at 1.
			if (inSampleSizeChoose < 3) {
				inSampleSize = (int) inSampleSizeChoose;
			} else if (inSampleSizeChoose < 6.5) {
				inSampleSize = 4;
			} else if (inSampleSizeChoose < 8) {
				inSampleSize = 8;
			} else {
				inSampleSize = (int) inSampleSizeChoose;
			}

		}
		return inSampleSize;
	}

	/**
	 * Both image requests start from tempPath and, if the result has a uri, replace it with the
	 * MediaStore DATA column for that uri; any exception in the query is swallowed and leaves
	 * tempPath. Only an existing file is attached.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case RESULT_CAPTURE_IMAGE_FROM_PHOTO:
			case RESULT_CAPTURE_IMAGE_FROM_ALBUMS:
				Log.i("TAG", "Come Here!data = " + data);
				String fp = tempPath;
				if (data != null) {
					try {
						Uri uri = data.getData();
						if (uri != null) {
							Log.i("TAG", "1");
							ContentResolver cr = getContentResolver();
							Log.i("TAG", "2");
							Log.i("TAG", "3");
							String[] proj = { MediaStore.Images.Media.DATA };
							Cursor cursor = cr
									.query(uri, proj, null, null, null);
							Log.i("TAG", "4");
							// The cursor is closed in finally, even when the DATA column is
							// missing and getColumnIndexOrThrow throws.
							if (cursor != null && !cursor.isClosed()) {
								try {
									cursor.moveToFirst();
									Log.i("TAG", "5");
									fp = cursor.getString(cursor
											.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
									Log.i("TAG", "6:" + fp);
								} finally {
									cursor.close();
								}
							}
						}
					} catch (Exception e) {
					}
				}
				if (fp != null && new File(fp).exists()) {
					filePath = fp;
					initImage();
				}
			}
			// Relocation result: the address is obscured by setFog like the broadcast path, and
			// missing coordinates default to 0.0, which the save paths treat as unknown.
			if (requestCode == 985) {
				locationInput.setText(data.getStringExtra("address"));
				FogUtils.setFog(getApplication(), locationInput);
				location = locationInput.getText().toString();
				longitude = data.getDoubleExtra("longitude", 0.0);
				latitude = data.getDoubleExtra("latitude", 0.0);

			}

			super.onActivityResult(requestCode, resultCode, data);
		} else {
			// Cancelled or failed results are only logged and leave the current image and location
			// untouched.
			Log.i("TAG", "Come Here!data = " + data);
		}
	}

	/**
	 * Copies the chosen image into a new timestamped file under the external storage directory,
	 * then shrinks it with Utils.formatFile to the screen width; if formatting returns null or an
	 * IOException occurs, filePath keeps its previous value.
	 */
	private void initImage() {
		showImg.setVisibility(View.VISIBLE);
		cancelImg.setVisibility(View.VISIBLE);
		showImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		File file = new File(Environment.getExternalStorageDirectory(),
				"/hisdiary/icon/" + System.currentTimeMillis() + ".jpg");
		File pf = file.getParentFile();
		if (!pf.exists()) {
			pf.mkdirs();
		}
		try {
			file.createNewFile();
			Utils.copy(filePath, file.getAbsolutePath());
			File fp = Utils.formatFile(file, getResources()
					.getDisplayMetrics().widthPixels);
			if (fp != null) {
				filePath = fp.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bean != null) {
			bean.setImglocalUri(filePath);
		}
		// FIT_XY while loading and CENTER_CROP once loaded, so the placeholder fills the view and
		// the final photo is cropped.
		ImgLoaderMgr.getInstance(getApplicationContext()).displayBig(
				getApplicationContext(), showImg, ("file://" + filePath),
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						showImg.setScaleType(ImageView.ScaleType.FIT_XY);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedBitmap) {
						showImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});

	}

	/**
	 * Height that keeps the bitmap's aspect ratio at the given width, or 0 without a bitmap or
	 * with a zero width. Example: 400x300 at width 800 gives 300*800/400 = 600.
	 */
	private int createHeight(Bitmap bm, int width) {
		return bm != null && bm.getWidth() > 0 && width > 0 ? bm.getHeight()
				* width / bm.getWidth() : 0;
	}

	/**
	 * Releasing the player frees the media resources it holds; the field is cleared so no later
	 * call touches a released player.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			}
			player.release();
			player = null;
		}

	}

	private void registerMyBroadcast() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(FData.Action_Response_Location);
		registerReceiver(receiver, filter);
	}

	private void unregisterMyBroadcast() {
		unregisterReceiver(receiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterMyBroadcast();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerMyBroadcast();
	}

	/**
	 * The top menu behaves like the back key: it caches the draft and finishes.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.notes_img_cancel:
			cancelImg();
			break;
		case R.id.notes_show_voice:
			showVoice();
			break;
		case R.id.notes_voice_cancel:
			cancelVoice();
			break;
		case R.id.reLocationMySelf:
			// Handled in onActivityResult under the same code 985.
			Intent intent = new Intent(this, ReLocationPage.class);
			startActivityForResult(intent, 985);
			break;
		case R.id.notes_is_public:
			togglePublicState();
			break;
		case R.id.notes_take_pictrue:
			takePicture();
			break;
		case R.id.notes_take_albums:
			takePicture(null, false);
			break;
		case R.id.top_menu:
			finish(true);
			break;
		case R.id.top_setting:

			submitDiary();

			break;
		}

	}

	/**
	 * Flips between the two known states; any other value is left unchanged and redrawn as is.
	 */
	private void togglePublicState() {
		if (state == Diary.State_Private) {
			state = Diary.State_Public;
		} else if (state == Diary.State_Public) {
			state = Diary.State_Private;
		}
		showPublicState();
	}

	/**
	 * Sets the label text, then appends a space and a one-character placeholder whose character at
	 * index 1 is replaced by the state icon through an ImageSpan.
	 */
	private void showPublicState() {
		Bitmap bm;
		ImageSpan imgSpan;
		SpannableString spanString;
		if (state == Diary.State_Public) {
			isPublic.setText("公开");
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.diary_public);
			imgSpan = new ImageSpan(this, bm);
			spanString = new SpannableString(" a");
			spanString.setSpan(imgSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			isPublic.append(spanString);
		} else if (state == Diary.State_Private) {
			isPublic.setText("不公开");
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.diary_private);
			imgSpan = new ImageSpan(this, bm);
			spanString = new SpannableString(" a");
			spanString.setSpan(imgSpan, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			isPublic.append(spanString);
		}
	}

	/**
	 * Only detaches the image from the form and bean; the copied file stays on disk. The bean's
	 * voice length is also set to null here.
	 */
	private void cancelImg() {
		filePath = null;
		if (bean != null) {
			bean.setImglocalUri(null);
			bean.setVoiceLength(null);
		}
		cancelImg.setVisibility(View.GONE);
		showImg.setImageResource(0);
		showImg.setVisibility(View.GONE);
	}

	/**
	 * Detaches the clip from the form and bean without deleting the recording; voiceLength keeps
	 * its value.
	 */
	private void cancelVoice() {
		cancelVoice.setVisibility(View.GONE);
		showVoice.setVisibility(View.GONE);
		voicePath = null;
		if (bean != null) {
			bean.setVoiceUri(null);
		}
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the submit button's window token, which belongs to the same window as the input
		// field.
		imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);
	}

	/**
	 * Validates with user-visible toasts, fills the bean like saveInfoToDB, then disables submit
	 * and runs the upload chain; each failure toasts and enables submit again, so only one chain
	 * runs at a time.
	 */
	private void submitDiary() {

		String content = input.getText().toString();
		boolean hasVoice = !TextUtils.isEmpty(voicePath)
				&& new File(voicePath).exists();
		boolean hasSetImg = !TextUtils.isEmpty(filePath)
				&& new File(filePath).exists();
		boolean hasContent = !TextUtils.isEmpty(content);
		boolean notInput = false;
		if (!hasContent && !hasSetImg && !hasVoice) {
			notInput = true;
		}
		if (notInput) {
			Utils.showMsg(getApplication(), "什么都没写哦亲~");
			return;
		}
		if (isForceNeedImg && !hasSetImg) {
			Utils.showMsg(getApplication(), "必须有图片哦亲~");
			return;
		}

		hideSoftInput();

		if (bean == null) {
			bean = new Diary();
		}

		bean.setType(type);
		bean.setState(state);
		bean.setAuthorState(Diary.Author_State_Yes);
		// A field left as setFog showed the stored address keeps the stored form; a place typed in
		// is kept as typed.
		if (TextUtils.isEmpty(locationInput.getText())
				|| locationInput.getText().toString().equals(location)) {
			bean.setAddress(""
					+ PreUtils.getInstance().getValue(
							getApplicationContext(),
							FData.Key_Address));
		} else {
			bean.setAddress(locationInput.getText().toString());
		}
		// Same coordinate fallback as saveInfoToDB: a 0.0 pair is refilled from preferences when
		// both stored values exist.
		if (latitude == 0.0 && longitude == 0.0) {
			String la = PreUtils.getInstance().getValue(
					getApplicationContext(), FData.Key_Latitude);
			String lo = PreUtils.getInstance().getValue(
					getApplicationContext(), FData.Key_Longitude);
			if (!TextUtils.isEmpty(la) && !TextUtils.isEmpty(lo)) {
				latitude = Double.parseDouble(la);
				longitude = Double.parseDouble(lo);
			}
		}
		try {
			bean.setLocation(new BmobGeoPoint(longitude, latitude));

		} catch (Exception e) {
			e.printStackTrace();
		}
		bean.setContent(input.getText().toString());
		bean.setCreator(User.getCurrentUser(getApplication(), User.class));
		bean.setTitle("");
		bean.setNickName(bean.getCreator().getNickName());
		bean.setClientTime(System.currentTimeMillis());

		submit.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		if (hasSetImg) {
			bean.setImglocalUri(filePath);
			final BmobFile img = new BmobFile(new File(filePath));
			// A file whose URL is not an http URL, or ends in "/null", is uploaded first;
			// otherwise it is attached as is and the chain continues at once.
			if (!URLUtil.isHttpUrl(img.getFileUrl())
					|| img.getFileUrl().endsWith("/null")) {

				img.upload(getApplication(), new UploadFileListener() {

					@Override
					public void onSuccess() {
						bean.setImage(img);
						if (hasVoice) {

							uploadVoice(bean);
						} else {
							uploadDiary(bean);
						}

					}

					@Override
					public void onFailure(int arg0, String arg1) {
						Utils.showMsg(getApplication(), "雾霭添加失败!");
						submit.setEnabled(true);
						progress.setVisibility(View.INVISIBLE);
					}

				});

			} else {
				if (hasVoice) {
					bean.setImage(img);
					uploadVoice(bean);
				} else {
					bean.setImage(img);
					uploadDiary(bean);
				}
			}

		} else {
			if (hasVoice) {
				uploadVoice(bean);
			} else {
				uploadDiary(bean);
			}
		}
	}

	/**
	 * Called only when the voice file exists; it writes the path and length into the bean before
	 * uploading, so a failed upload still leaves them set.
	 */
	private void uploadVoice(final Diary bean) {
		final BmobFile voiceFile = new BmobFile(new File(voicePath));
		bean.setVoiceLength(voiceLength);
		bean.setVoiceUri(voicePath);
		if (!URLUtil.isHttpUrl(voiceFile.getFileUrl())
				|| voiceFile.getFileUrl().endsWith("/null")) {
			voiceFile.upload(getApplication(), new UploadFileListener() {

				@Override
				public void onSuccess() {
					bean.setVoice(voiceFile);
					uploadDiary(bean);
				}

				@Override
				public void onFailure(int arg0, String arg1) {
					Utils.showMsg(getApplication(), "雾霭添加失败!");
					submit.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
				}

			});
		} else {
			bean.setVoice(voiceFile);
			uploadDiary(bean);
		}
	}

	/**
	 * On success it returns the bean as the result, broadcasts a diary count update, awards the
	 * write score and finishes; on failure the bean and form stay as they are for another attempt.
	 */
	private void uploadDiary(final Diary bean) {
		bean.save(getApplication(), new SaveListener() {

			@Override
			public void onSuccess() {
				progress.setVisibility(View.INVISIBLE);
				Intent intent = new Intent();
				intent.putExtra("diary", bean);
				setResult(RESULT_OK, intent);
				submit.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
				Utils.sendBroadcast(getApplicationContext(),
						FData.Action_Update_Diary_Num);
				ScoreMgr.addScore(
						getApplicationContext(),
						FData.Score_Write,
						"分享雾霭奖励积分",
						"分享了一篇雾霭,奖励10积分!继续加油!!");
				// A positive local id means saveInfoToDB cached this diary earlier; that cached
				// row is deleted once the server copy exists.
				if (bean.getLocalId() > 0) {
					DBDao.getInstance(getApplicationContext()).delete(bean,
							getApplicationContext());
				}
				finish();
			}

			@Override
			public void onFailure(int arg0, String arg1) {
				Utils.showMsg(getApplication(), "雾霭添加失败!");
				submit.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * Builds a timestamped target under the external storage directory and creates its folder; the
	 * file itself is left for the camera to write.
	 */
	private void takePicture() {
		File file = new File(Environment.getExternalStorageDirectory(),
				"/hisdiary/icon/" + System.currentTimeMillis() + ".jpg");
		File pf = file.getParentFile();
		if (!pf.exists()) {
			pf.mkdirs();
		}

		takePicture(file, true);
	}

	/**
	 * Creates the player lazily from voicePath on the first tap, then toggles between pause,
	 * saving the position, and resume.
	 */
	private void showVoice() {

		if (player == null) {
			player = MediaPlayer.create(getApplication(),
					Uri.fromFile(new File(voicePath)));
			// MediaPlayer.create returns null when the file cannot be opened, so the tap only
			// shows a toast and player stays null for the next try.
			if (player == null) {
				Utils.showMsg(getApplication(), "语音播放失败了~");
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					seek = 0;
				}
			});
		}
		if (player.isPlaying()) {
			player.pause();
			seek = player.getCurrentPosition();
		} else {
			// seekTo runs after start, so playback resumes at the saved position, or at 0 after
			// completion or a new recording.
			player.start();
			player.seekTo(seek);
		}
	}
}
