/*
 * Lets the user edit an existing diary handed in through the intent under "diary": its text,
 * public or private state, address and coordinates, an attached image from the camera or the
 * gallery, and a voice recording. On create it asks for a location by broadcast when a network is
 * present; the reply broadcast is caught only between onResume and onPause and passed to the
 * handler, which fills in the cached address unless the diary already has a place. Picked images
 * are copied and resized into an external folder before they are shown, and their path is kept in
 * filePath; new recordings are kept in voicePath. Submitting changes the same Diary object in
 * place and chains the work: image upload first, then voice upload, then the record update. When
 * the update succeeds, the activity returns the diary as its result and closes.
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
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.RecordButton;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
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

/**
 * One activity serves as click listener for the top bar and every tool view, and several fields
 * hold shared state that the chained upload callbacks read later, so field values must not change
 * during a submit.
 */
public class EditDiaryActivity extends EasyActivity implements View.OnClickListener{
	/**
	 * Intent extra keys read in setDefaultData: NAME_KEY replaces the title, TYPE_KEY defaults to
	 * 0, FORCE_INPUT_LENGTH defaults to 2000 characters and FORCE_NEED_IMAGE defaults to false.
	 */
	public static final String NAME_KEY = "name_key";
	public static final String TYPE_KEY = "type_key";
	public static final String INPUT_HINT_KEY = "input_hit_key";
	public static final String FORCE_NEED_IMAGE = "force_need_image";
	public static final String FORCE_INPUT_LENGTH = "force_input_length";
	public static final String FORCE_UPLOAD = "from_other";
	
	private static final String separator = "#-_-#<z<!!-_-!!>z>#-_-#";
	/**
	 * Diary under edit, taken from the intent; submitDiary changes this instance itself and sends
	 * it back as the result.
	 */
	private Diary diary;
	private View albums;
	private TextView back;
	private TextView title;
	private TextView submit;
	private ProgressBar progress;
	private View image;
	private EditText input;
	private EditText locationInput;
	private TextView isPublic;
	private ImageView showImg;
	private View cancelImg;
	private TextView showVoice;
	private View cancelVoice;
	private RecordButton voice;
	/**
	 * Absolute path of the camera output file, used as the image path when the result carries no
	 * resolvable URI; it is null after a gallery request.
	 */
	private String tempPath = null;
	/**
	 * Playback position in milliseconds to resume from; reset to 0 when playback completes or a
	 * new recording finishes.
	 */
	private int seek = 0;
	/**
	 * Local path of a newly chosen image, which initImage points at its resized copy; null means
	 * the diary's stored image is kept as it is.
	 */
	private String filePath = null;
	/**
	 * Path of a new local recording; null means the diary's stored voice is kept and played from
	 * its remote URL.
	 */
	private String voicePath = null;
	/**
	 * Length text supplied by the record button, saved on the diary as its voice length.
	 */
	private String voiceLength = null;
	private String name = null;
	/**
	 * When set, submitDiary refuses to save unless a local image file exists.
	 */
	private boolean isForceNeedImg;
	private View reLocation;
	private int maxInputLength;
	private boolean forceUpload;
	/**
	 * Single player that is reused while the same URI is played and released when the URI changes
	 * or the activity is destroyed.
	 */
	private MediaPlayer player = null;
	/**
	 * Any message hides the progress bar. What 1 means: a location response has arrived, so the
	 * cached address and coordinates are applied, unless the diary has a place of its own.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			progress.setVisibility(View.INVISIBLE);
			switch (msg.what) {
			case 1:
				if(diary != null && diary.getLocation() != null)break;
				locationInput.setText(PreUtils.getInstance().getValue(getApplicationContext(),FData.Key_Address)+"");
				FogUtils.setFog(getApplication(), locationInput);
				location = locationInput.getText().toString();
				String la = PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Latitude);
				String lo = PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Longitude);
				// If either cached coordinate is missing, the earlier latitude and longitude stay
				// as they were, which is 0 and 0 unless something else set them.
				if(TextUtils.isEmpty(la) || TextUtils.isEmpty(lo))return;
				latitude = Double.parseDouble(la);
				longitude = Double.parseDouble(lo);
				break;
			}
		}
	};
	public static final String FORCE_ONLY_ONE_IMAGE = "force_only_one_image";
	public static final String FORCE_TO_HIDE_3TAB = "force_to_gone_3tab";
	
	/**
	 * Forwards the location response broadcast to the handler as message 1; it is registered only
	 * while the activity is resumed.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(FData.Action_Response_Location)){
				handler.sendEmptyMessage(1);
			}
		}
	};
	/**
	 * findView must run before setDefaultData, because the latter writes into the views it finds.
	 * The location request goes out first so its reply can arrive while the form is being built.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(NetTypeUtils.hasNetWork(getApplicationContext())){
			Utils.sendBroadcast(this, FData.Action_Request_Location);
		}
		setContentView(R.layout.activity_write_diary);
		findView();
		setDefaultData();// 先获取名字再去取名
		setListener();
		initVoice();
	}
	/**
	 * Each tool view is sent to onClick; the record button is not listed here, as it reports
	 * through its own listener set in initVoice.
	 */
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
	private void setDefaultData() {
		name = getIntent().getStringExtra(NAME_KEY);
		isForceNeedImg = getIntent().getBooleanExtra(FORCE_NEED_IMAGE, false);
		type = getIntent().getIntExtra(TYPE_KEY, 0);
		// The length filter set below cuts input at this many characters, so with the default of
		// 2000 the text never goes past 2000.
		maxInputLength = getIntent().getIntExtra(FORCE_INPUT_LENGTH, 2000);
		// An optional image path passed by the caller is taken only if the file exists; initImage
		// then copies and resizes it.
		String fp = getIntent().getStringExtra("insert_filepath");
		if(fp != null && new File(fp).exists())
			filePath = fp;
		forceUpload = getIntent().getBooleanExtra(FORCE_UPLOAD, false);
		if(name != null){
			title.setText(name);
		}
		initNotes();
		if(filePath != null && new File(filePath).exists()){
			initImage();
		}
		
		String hint = getIntent().getStringExtra(INPUT_HINT_KEY);
		if(hint != null)input.setHint(hint);
		// The LengthFilter drops characters beyond the limit, and the watcher shows a toast each
		// time the text reaches the limit; for example, typing at 2000 of 2000 shows the toast
		// again.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)});
		input.addTextChangedListener(new TextWatcher() {// 最大输入 maxInputLength 个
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
					showMsg("最多只能输入"+maxInputLength+"个字哦~");
				}
			}
		});
		// Shows the default public state first; valueViews replaces it with the diary's own state
		// when a diary is present.
		showPublicState();
		diary = (Diary) getIntent().getSerializableExtra("diary");
		// Without a diary there is nothing to edit, so the activity closes; onCreate still goes on
		// to set listeners and the recorder after this returns.
		if(diary == null){
			finish();
		}else{
			valueViews(diary);
		}
	}
	/**
	 * Shows the diary's stored remote image and voice only when their file URLs are non-empty, and
	 * leaves filePath and voicePath null, so a submit with no new media keeps these files.
	 */
	private void valueViews(Diary diary) {
		if(diary.getImage() != null && !TextUtils.isEmpty(diary.getImage().getFileUrl())){
			showImg.setVisibility(View.VISIBLE);
			cancelImg.setVisibility(View.VISIBLE);
			ImgLoaderMgr.getInstance(getApplicationContext()).displayBig(getApplicationContext(), showImg, diary.getImage().getFileUrl(), new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// FIT_XY is used while loading and CENTER_CROP once the bitmap arrives; a
					// failed load keeps FIT_XY.
					showImg.setScaleType(ImageView.ScaleType.FIT_XY);
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,FailReason failReason) {
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
					showImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
		if(diary.getVoice() != null && !TextUtils.isEmpty(diary.getVoice().getFileUrl())){
			// The stored length is shown with a trailing quote mark, while a new recording is
			// shown with two apostrophes.
			showVoice.setText(diary.getVoiceLength()+"\"");
			showVoice.setVisibility(View.VISIBLE);
			cancelVoice.setVisibility(View.VISIBLE);
		}
		state = diary.getState();
		showPublicState();
		// String concatenation renders a null address as the text "null".
		locationInput.setText(diary.getAddress()+"");
		// Stored coordinates are loaded here; because getLocation is non-null, the handler later
		// skips the cached location.
		if(diary.getLocation() != null){
			longitude = diary.getLocation().getLongitude();
			latitude = diary.getLocation().getLatitude();
		}
		input.setText(diary.getContent());
	}
	private void findView(){
		back = (TextView) findViewById(R.id.top_menu);
		// The top bar is reused from a shared layout: its left item becomes back, its right item
		// becomes submit, and the write button is hidden.
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0, R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("编辑");
		submit = (TextView)findViewById(R.id.top_setting);
		submit.setText("提交");
		submit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ys_action_bar_sure, 0);
		submit.setVisibility(View.VISIBLE);
		findViewById(R.id.top_write).setVisibility(View.GONE);
		progress = (ProgressBar) findViewById(R.id.c_progressbar);
		progress.setVisibility(View.INVISIBLE);
		showImg = (ImageView) findViewById(R.id.notes_show_img);
		// Image and voice previews, along with their cancel buttons, stay hidden until media is
		// loaded or chosen.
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
	 * Ties the record button to the player: recording pauses any playback and saves its position,
	 * and a finished recording becomes the voice to play and upload.
	 */
	private void initVoice(){
		voice.setPressDrawable(R.drawable.top_title_press);
		voice.setNormalDrawable(R.drawable.shadow);
		voice.setClickable(true);
		voice.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
			@Override
			public void onStart() {
				if(player != null && player.isPlaying()){
					player.pause();
					seek = player.getCurrentPosition();
				}
			}
			@Override
			public void onFinishedRecord(String audioPath, String title) {
				voicePath = audioPath;
				voiceLength = title;
				showVoice.setVisibility(View.VISIBLE);
				showVoice.setText(title+"''");
				cancelVoice.setVisibility(View.VISIBLE);
				// An existing player is replaced by one for the new file; with no player yet,
				// showVoice creates one on the first tap.
				if(player != null){
					player.release();
					player = MediaPlayer.create(getApplication(),Uri.fromFile(new File(voicePath)));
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
	 * Stores the camera target path, or null for a gallery pick, and launches the matching picker;
	 * onActivityResult tells them apart by request code.
	 */
	private void takePicture(File sdcardTempFile,boolean fromTake){
		tempPath = sdcardTempFile == null ? null : sdcardTempFile.getAbsolutePath();
		if(fromTake){
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
			// EXTRA_OUTPUT makes the camera write the full picture to the given file, which is why
			// tempPath serves as the fallback path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
			startActivityForResult(intent, RESULT_CAPTURE_IMAGE_FROM_PHOTO);
		}else{
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);  
			pickIntent.setType("image/*");
			startActivityForResult(pickIntent, RESULT_CAPTURE_IMAGE_FROM_ALBUMS);
		}
	}
	
	/**
	 * Diary type read from TYPE_KEY and written to the diary on submit.
	 */
	private int type;
	private int state = Diary.State_Public;// 2 公开, 1 不公开
	/**
	 * latitude and longitude both equal to 0 count as unset; submitDiary then loads the cached
	 * coordinates.
	 */
	private double latitude;
	private double longitude;
	/** The text that setFog last showed in the location field for the stored address. */
	private String location;
	private void initNotes(){
		
	}
	
	private void finish(boolean save){
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}

	/**
	 * The back key closes the activity without setting a result, so the caller gets the default
	 * canceled result and no diary; the key is then still passed to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
				finish(true);
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private String createSaveInput(){
		return input.getText().toString()+separator+filePath+separator+voicePath;
	}
	
	private void showMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private int calculateInSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
		// Calculate ratios of height and width to requested height and width
		int inSampleSize = 1;
		if (srcHeight > reqHeight || srcWidth > reqWidth) {
			float widthRatio = (float) srcWidth / (float) reqWidth;
			float heightRatio = (float) srcHeight / (float) reqHeight;
			float sam = widthRatio > heightRatio ? widthRatio : heightRatio;
			if(sam < 3)inSampleSize = (int)sam;
			else if(sam < 6.5) inSampleSize = 4;
			else if(sam < 8) inSampleSize = 8;
			else inSampleSize = (int)sam;
		}
		return inSampleSize;
	}

	/**
	 * Request codes: 1 for the gallery and 2 for the camera; the relocation page uses 985, given
	 * inline in onClick.
	 */
	private final static int RESULT_CAPTURE_IMAGE_FROM_ALBUMS = 1;
	 private final static int RESULT_CAPTURE_IMAGE_FROM_PHOTO = 2;
	 private final static int RESULT_CAPTURE_RECORDER_SOUND = 3;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result other than RESULT_OK is only logged, and super is not called on that path.
		if(resultCode != RESULT_OK){
			 Log.i("TAG", "Come Here!data = " + data);
		}else{
			switch (requestCode) {
			default:
				if(requestCode == RESULT_CAPTURE_IMAGE_FROM_ALBUMS || requestCode == RESULT_CAPTURE_IMAGE_FROM_PHOTO)
	            {
					 Log.i("TAG", "Come Here!data = " + data);
					 // Starts from the camera target path, which is replaced only if the returned
					 // URI maps to a file path through the MediaStore DATA column.
					 String fp = tempPath;
					 if(data != null){
						 try{
							 Uri uri = data.getData();  
					            if(uri != null) {  
					                 //通过Uri获得Cursor  
					                 Log.i("TAG","1");  
					                 ContentResolver cr = getContentResolver();  
					                 Log.i("TAG","2");  
					                 Log.i("TAG","3");  
					                String[] proj = {MediaStore.Images.Media.DATA};  
					                 //uri是文件的路径，如：content://com.android.providers.media.documents/document/image%3A9503  
					                 Cursor cursor = cr.query(uri, proj, null, null, null);  
					                 Log.i("TAG","4");  
					                 // Reading a row from an empty cursor throws; the outer catch
					                 // swallows that and any other query error, leaving fp at
					                 // tempPath.
					                 if(cursor != null && !cursor.isClosed()){  
					                    try{
					                    cursor.moveToFirst();  
					                     Log.i("TAG","5");  
					                     //获取图片路径  
					                     fp = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));  
					                     Log.i("TAG", "6:" +  fp);  
					                    }finally{
					                     cursor.close();  
					                    }
					                 } 
					            }  
						 }catch (Exception e) {
						 }
					 }
					// An image is accepted only if its resolved path exists on disk; otherwise the
					// current image, if any, stays.
					if(fp != null && new File(fp).exists()){
						filePath = fp;
						initImage();
					}
	            }
				// The relocation page returns an address and coordinates, and a missing coordinate
				// becomes 0. As in the handler, the text after setFog is stored in location.
				if(requestCode == 985){
					locationInput.setText(data.getStringExtra("address"));
					FogUtils.setFog(getApplication(), locationInput);
					location = locationInput.getText().toString();
					longitude = data.getDoubleExtra("longitude", 0);
					latitude = data.getDoubleExtra("latitude", 0);
				}
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		 }
	}

	/**
	 * Copies filePath into a new file named by the current time under "hisdiary/icon" on external
	 * storage, then resizes it to the screen width through Utils.formatFile. filePath moves to the
	 * resized file only when formatFile returns one; after an IOException it still points at the
	 * source file.
	 */
	private void initImage() {
		showImg.setVisibility(View.VISIBLE);
		cancelImg.setVisibility(View.VISIBLE);
		showImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		File file = new File(Environment.getExternalStorageDirectory(), "/hisdiary/icon/" + System.currentTimeMillis() + ".jpg");
		File pf = file.getParentFile();
		if (!pf.exists()) {
			pf.mkdirs();
		}
		try {
			file.createNewFile();
			Utils.copy(filePath, file.getAbsolutePath());
			File fp = Utils.formatFile(file, getResources().getDisplayMetrics().widthPixels);
			if(fp != null)
				filePath = fp.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		ImgLoaderMgr.getInstance(getApplicationContext()).displayBig(getApplicationContext(), showImg, "file://"+filePath, new ImageLoadingListener() {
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
					Bitmap loadedImage) {
				showImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
	private int createHeight(Bitmap bm,int width){
		if(bm == null || bm.getWidth() <= 0 || width <= 0)return 0;
		return bm.getHeight()*width/bm.getWidth();
	}

	/**
	 * Pauses and releases the player so no audio is left playing after the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(player != null){
			if(player.isPlaying())player.pause();
			player.release();
			player = null;
		}
	}
	
	
	/**
	 * Paired with onResume and onPause, so each unregister matches a register and location replies
	 * are handled only while in the foreground.
	 */
	private void registerMyBroadcast(){
		IntentFilter filter = new IntentFilter();  
		filter.addAction(FData.Action_Response_Location);
		registerReceiver(receiver, filter);
	}
	private void unregisterMyBroadcast(){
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
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.notes_img_cancel:
			cancelImg();
			break;
		// Plays a new recording when there is one, or otherwise the diary's stored voice URL; with
		// neither, the tap does nothing.
		case R.id.notes_show_voice:
			if(TextUtils.isEmpty(voicePath)){
				if(diary.getVoice() == null || TextUtils.isEmpty(diary.getVoice().getFileUrl()))break;
				showVoice(Uri.parse(diary.getVoice().getFileUrl()));
			}else
				showVoice(Uri.fromFile(new File(voicePath)));
			break;
		case R.id.notes_voice_cancel:
			cancelVoice();
			break;
		// The result comes back in onActivityResult under request code 985.
		case R.id.reLocationMySelf:
			Intent intent = new Intent(this,ReLocationPage.class);
			startActivityForResult(intent, 985);
			break;
		case R.id.notes_is_public:
			togglePublicState();
			break;
		case R.id.notes_take_pictrue:
			takePicture();
			//从相机获取图片
			break;
		// A gallery pick passes no file, so tempPath becomes null and only the returned URI can
		// supply the path.
		case R.id.notes_take_albums:
			takePicture(null,false);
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
	 * Only the public and private values flip; any other state stays, and showPublicState then
	 * leaves the label unchanged.
	 */
	private void togglePublicState(){
		if(state == Diary.State_Public){
			state = Diary.State_Private;
		}else if(state == Diary.State_Private){
			state = Diary.State_Public;
		}
		showPublicState(); 
	}
	/**
	 * Sets the label text and then appends " a" with an ImageSpan over the "a", so the state icon
	 * follows the text after a space.
	 */
	private void showPublicState() {
		if(state == Diary.State_Public){
			isPublic.setText("公开");
			Bitmap bm = BitmapFactory.decodeResource(getResources(),R.drawable.diary_public);
			ImageSpan imgSpan = new ImageSpan(this, bm);
			SpannableString spanString =  new SpannableString(" a");  
			spanString.setSpan(imgSpan, 1, 2,  SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE); 
			isPublic.append(spanString);
		}else if(state == Diary.State_Private){
			isPublic.setText("不公开");
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.diary_private);
			ImageSpan imgSpan = new ImageSpan(this, bm);
			SpannableString spanString =  new SpannableString(" a");  
			spanString.setSpan(imgSpan, 1, 2,  SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE); 
			isPublic.append(spanString);
		}
	}
	/**
	 * Clears only a newly chosen image; the diary's stored image stays on the object, since submit
	 * touches the image only when a local file exists.
	 */
	private void cancelImg(){
		filePath = null;
		cancelImg.setVisibility(View.GONE);
		showImg.setImageResource(0);
		showImg.setVisibility(View.GONE);
	}
	/**
	 * As with the image, this drops only the new recording; the diary's stored voice is left on
	 * the object.
	 */
	private void cancelVoice(){
		cancelVoice.setVisibility(View.GONE);
		showVoice.setVisibility(View.GONE);
		voicePath = null;
	}
	
	private void hideSoftInput(){
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);
	}
	/**
	 * Checks for media by file existence, not just by path, so a path whose file has gone counts
	 * as having no image or voice.
	 */
	private void submitDiary(){
		String content = input.getText().toString();
		boolean hasVoice = !TextUtils.isEmpty(voicePath) && new File(voicePath).exists();
		boolean hasSetImg = !TextUtils.isEmpty(filePath) && new File(filePath).exists();
		boolean hasContent = !TextUtils.isEmpty(content);
		boolean notInput = false;
		if(notInput)
			Utils.showMsg(getApplication(), "什么都没写哦亲~");
		else if(!notInput){
			// When an image is required, the save is blocked before anything on the diary is
			// changed.
			if(isForceNeedImg && !hasSetImg){
				Utils.showMsg(getApplication(), "必须有图片哦亲~");
			}else{
				hideSoftInput();
				/**
				 * 消息保存到数据库中
				 */
				final Diary bean = diary;
				bean.setType(type);
				bean.setState(state);
				// An empty location field, or one left as setFog showed the cached address, falls
				// back to the cached address.
				if(TextUtils.isEmpty(locationInput.getText()) || locationInput.getText().toString().equals(location)){
					bean.setAddress(PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Address)+"");
				}else{
					bean.setAddress(locationInput.getText().toString());
				}
				// Both coordinates at 0 count as unset; if the cache is empty as well, they stay 0
				// and are saved as such.
				if(latitude == 0 && longitude == 0){
					String la = PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Latitude);
					String lo = PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Longitude);
					if(!TextUtils.isEmpty(la) && !TextUtils.isEmpty(lo)){
						latitude = Double.parseDouble(la);
						longitude = Double.parseDouble(lo);
					}
				}
				// Any exception while building the geo point is printed, and the diary keeps its
				// earlier location.
				try{
					bean.setLocation(new BmobGeoPoint(longitude, latitude));
				}catch (Exception e) {
					e.printStackTrace();
				}
				bean.setContent(input.getText().toString());
				// Creator and nickname are set from the current user, so the diary is saved under
				// whoever submits it.
				bean.setCreator(User.getCurrentUser(getApplication(), User.class));
				bean.setTitle("");
				bean.setNickName(bean.getCreator().getNickName());
				// Submit stays disabled with the progress bar shown until a failure callback
				// enables it again or the final success closes the screen.
				submit.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
				
				
				// Image step, run before voice and update. A new BmobFile whose URL is http and
				// does not end in "/null" is attached without an upload; in every other case it is
				// uploaded first. After a successful upload, deletion of the previous remote image
				// is requested before it is replaced.
				if(hasSetImg){// 图片
					bean.setImglocalUri(filePath);
						final BmobFile img = new BmobFile(new File(filePath));
						if(URLUtil.isHttpUrl(img.getFileUrl())){
							if(img.getFileUrl().endsWith("/null")){
								img.upload(getApplication(), new UploadFileListener() {
									@Override
									public void onSuccess() {
										if(bean.getImage() != null)bean.getImage().delete(getApplicationContext());
										bean.setImage(img);
										if(hasVoice){
											uploadVoice(bean);
										}else{
											uploadDiary(bean);
										}
									}
									@Override
									public void onFailure(int code, String msg) {
										Utils.showMsg(getApplication(), "添加失败!");
										submit.setEnabled(true);
										progress.setVisibility(View.INVISIBLE);
									}
								});
								return;
							}
							if(hasVoice){
								bean.setImage(img);
								uploadVoice(bean);
							}else{
								bean.setImage(img);
								uploadDiary(bean);
							}
							return;
						}
						img.upload(getApplication(), new UploadFileListener() {
							@Override
							public void onSuccess() {
								if(bean.getImage() != null)bean.getImage().delete(getApplicationContext());
								bean.setImage(img);
								if(hasVoice){
									uploadVoice(bean);
								}else{
									uploadDiary(bean);
								}
							}
							@Override
							public void onFailure(int code, String msg) {
								Utils.showMsg(getApplication(), "添加失败!");
								submit.setEnabled(true);
								progress.setVisibility(View.INVISIBLE);
							}
						});
				}else{//无
					if(hasVoice){
						uploadVoice(bean);
					}else{
						uploadDiary(bean);
					}
				}
			}
		}
	}
	/**
	 * Voice step, run after the image and before the update, using the same rule as the image to
	 * decide between upload and direct attach. Length and local path are set on the diary first,
	 * so they are saved even when the file is attached directly.
	 */
	private void uploadVoice(final Diary bean) {
		final BmobFile voiceFile = new BmobFile(new File(voicePath));
		bean.setVoiceLength(voiceLength);
		bean.setVoiceUri(voicePath);
		if(URLUtil.isHttpUrl(voiceFile.getFileUrl())){
			if(voiceFile.getFileUrl().endsWith("/null")){
				voiceFile.upload(getApplication(), new UploadFileListener() {
					@Override
					public void onSuccess() {
						if(bean.getVoice() != null)bean.getVoice().delete(getApplicationContext());
						bean.setVoice(voiceFile);
						uploadDiary(bean);
					}
					@Override
					public void onFailure(int code, String msg) {
						Utils.showMsg(getApplication(), "添加失败!");
						submit.setEnabled(true);
						progress.setVisibility(View.INVISIBLE);
					}
				});
				return;
			}
			bean.setVoice(voiceFile);
			uploadDiary(bean);
			return;
		}
		voiceFile.upload(getApplication(), new UploadFileListener() {
			@Override
			public void onSuccess() {
				if(bean.getVoice() != null)bean.getVoice().delete(getApplicationContext());
				bean.setVoice(voiceFile);
				uploadDiary(bean);
			}
			@Override
			public void onFailure(int code, String msg) {
				Utils.showMsg(getApplication(), "添加失败!");
				submit.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
			}
		});
	}
	/**
	 * Last step: saves the changed diary. On success it returns the diary under "diary" with
	 * RESULT_OK, broadcasts that the diary count changed and closes; on failure the form stays
	 * open and can be submitted again.
	 */
	private void uploadDiary(final Diary bean) {
		bean.update(getApplication(), new UpdateListener() {	
			@Override
			public void onSuccess() {
				progress.setVisibility(View.INVISIBLE);
				Intent intent = new Intent();
				intent.putExtra("diary", bean);
				setResult(RESULT_OK, intent);
				submit.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
				Utils.sendBroadcast(getApplicationContext(), FData.Action_Update_Diary_Num);
				Utils.showMsg(getApplication(), "更新成功!");
				finish();
			}
			@Override
			public void onFailure(int code, String msg) {
				Utils.showMsg(getApplication(), "更新失败!");
				submit.setEnabled(true);
				progress.setVisibility(View.INVISIBLE);
			}
		});
	}
	/**
	 * Builds a target file named by the current time in the same folder initImage uses, creates
	 * the folder if needed and opens the camera.
	 */
	private void takePicture(){
		File file = new File(Environment.getExternalStorageDirectory(), "/hisdiary/icon/" + System.currentTimeMillis() + ".jpg");
		File pf = file.getParentFile();
		if (!pf.exists()) {
			pf.mkdirs();
		}
		takePicture(file, true);
	}
	/**
	 * URI that the current player was created for, so repeated taps on the same voice reuse the
	 * player.
	 */
	private Uri lastUri = null;
	/**
	 * Makes a new player only when none exists or the URI has changed; MediaPlayer.create returns
	 * null when it cannot prepare the source, which ends with a toast. Each later tap toggles
	 * playback: pausing at 3200 ms stores seek 3200, and the next tap starts and seeks back to
	 * 3200.
	 */
	private void showVoice(Uri uri) {
		if(player == null || !uri.equals(lastUri)){
			if(player != null)player.release();
			lastUri = uri;
			player = MediaPlayer.create(getApplication(),uri);
			if(player == null){
				Utils.showMsg(getApplication(), "语音播放失败了~");
				return;
			}
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Resetting on completion makes the next tap play from the start rather than
					// from the end.
					seek = 0;
				}
			});
		}
		if(player.isPlaying()){
			player.pause();
			seek = player.getCurrentPosition();
		}else{
			player.start();
			player.seekTo(seek);
		}
	}
}
