/*
 * Runs the right-hand slide menu. It inflates the menu layout, registers each entry as a click
 * target, and switches the header between a logged-in view (nickname, sign, portrait, score and
 * grade) and a logged-out "click to log in" prompt. onClick routes each click to a ChangeTask,
 * which it passes to the inherited selectItem; some tasks open dialogs, start activities or run an
 * update check. Worker threads measure or clear the image cache directory and report back through
 * the handler. A portrait change runs camera or album, then crop, a JPEG saved to the cache, a
 * Bmob upload, a user update and a redisplay, and dateTime is shared across those steps as the
 * file name.
 */
package com.galnonex.app.watchsnow.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobUser;
import cn.bmob.v3.datatype.BmobFile;
import cn.bmob.v3.listener.BmobUpdateListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.UpdateListener;
import cn.bmob.v3.listener.UploadFileListener;
import cn.bmob.v3.update.BmobUpdateAgent;
import cn.bmob.v3.update.UpdateResponse;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.MyDialog;
import com.galnonex.app.hisdiary.views.PDialog;
import com.galnonex.app.watchsnow.AboutActivity;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.myinterface.IChangeMainFragment;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class RightMenuFragment extends BaseMenuFragment implements
		View.OnClickListener {
	protected static final String TAG = "TAG";
	/**
	 * The three request codes must differ, because onActivityResult tells camera, gallery and crop
	 * results apart only by these values.
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int PHOTO_REQUEST_GALLERY = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	private TextView mySex, myScore, cacheNum, versionName, login, mySign,myGrade;
	private ImageView myPortrait;
	private PDialog pDialog;
	private MyDialog dialog;
	private View myinfoContent;
	/**
	 * Absolute path of the last cropped portrait written by saveToSdCard, which is then passed to
	 * updateIcon.
	 */
	String iconPath;
	/**
	 * Timestamp string set when a photo source is picked. It names the camera file and, with the
	 * suffix "_12", the cropped JPEG, so it must not change between launching the camera and
	 * handling its result.
	 */
	String dateTime;
	/**
	 * Throttle stamp for loadCacheFileSize. A value of 0 lets the next call through, since the
	 * current time minus 0 is far above 5000.
	 */
	private long lastLoadTime = 0;
	/**
	 * Built with no looper argument, so it binds to the thread that constructs the fragment. The
	 * worker tasks send messages here so the TextViews are changed on that thread and not on the
	 * worker. Code 1 carries the formatted size string and code 2 signals that clearing is done.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows the label again; loadCacheFileSize hid it when the scan started.
			case 1:
				cacheNum.setVisibility(View.VISIBLE);
				cacheNum.setText(msg.obj + "");
				break;
			case 2:
				dismissPDialog();
				// The message uses the size still shown in cacheNum, which was measured before
				// clearing, so it reports the space freed. It must be read before the reload below
				// replaces it; the reload runs however soon after the last one.
				Utils.showMsg(
						checkActivity(),
						"缓存图片清除完成,共释放" + cacheNum.getText()
								+ "空间");
				lastLoadTime = 0;
				loadCacheFileSize();
				break;
			case 3:
				loadCacheFileSize();
				break;
			case 4:
				loadScoreAndGrade();
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The parent is null, so the root's layout_ attributes are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.menu_content_right, null);
		// An empty listener makes the root clickable, so taps on blank parts of the menu are
		// consumed here.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
		// Each entry goes through addView into the inherited items list, and onClick dispatches on
		// these same ids.
		View aboutItem = view.findViewById(R.id.r_about_diary);
		addView(items, aboutItem);

		View clearCacheItem = view.findViewById(R.id.r_clear_cache);
		addView(items, clearCacheItem);
		View feedbackItem = view.findViewById(R.id.r_feedback);
		addView(items, feedbackItem);
		View loginItem = view.findViewById(R.id.r_login_diary);
		addView(items, loginItem);
		View myInfoItem = view.findViewById(R.id.r_my_info);
		addView(items, myInfoItem);
		View portraitItem = view.findViewById(R.id.r_my_portrait);
		addView(items, portraitItem);
		View pwdItem = view.findViewById(R.id.r_my_pwd);
		addView(items, pwdItem);
		View versionItem = view.findViewById(R.id.r_version);
		addView(items, versionItem);

		return view;
	}

	/**
	 * Drops a view in items with the same id before appending the new one. A recreated view
	 * therefore replaces the one from an earlier onCreateView instead of being listed twice. The
	 * new view gets this fragment as its click listener.
	 */
	void addView(List<View> items, View item) {
		for (int i = 0; i < items.size(); i++) {
			View v = items.get(i);
			if (v.getId() == item.getId()) {
				items.remove(i);
			}
		}
		item.setOnClickListener(this);
		items.add(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// findViews must run before either branch below, because doWhenLogin and doWhenLogout both
		// use the fields it fills. getView is non-null here because onCreateView has already
		// returned.
		findViews();
		if (Utils.isLogin(checkActivity())) {
			doWhenLogin();
		} else {
			doWhenLogout();
		}
	}

	/**
	 * Used by setMyInfo and by handler code 4.
	 */
	public void loadScoreAndGrade() {
		loadScoreInfo();
	}

	/**
	 * Asks ScoreMgr for the user's ScoreAction records. An error, a null list or an empty list all
	 * show a score and grade of 0. Otherwise only the first record is read; for example, grade 3
	 * with name N is shown as "等级:3/N".
	 */
	private void loadScoreInfo() {
		FindListener<ScoreAction> task = new FindListener<ScoreAction>() {

			@Override
			public void onError(int arg0, String arg1) {
				myScore.setText("积分:0");
				myGrade.setText("等级:0");
			}

			@Override
			public void onSuccess(List<ScoreAction> scores) {
				if (scores == null || scores.size() == 0) {
					myScore.setText("积分:0");
					myGrade.setText("等级:0");
				} else {
					myScore.setText("积分:" + scores.get(0).getTotalNumber());
					myGrade.setText("等级:" + scores.get(0).getGrade() + "/"
							+ scores.get(0).getGradeName());
				}

			}

		};
		ScoreMgr.getScoreAndGrade(checkActivity(), task);
	}

	private void findViews() {
		View root = getView();
		mySex = (TextView) root.findViewById(R.id.my_sexy);
		// Left blank until setMyInfo puts the nickname in this view.
		mySex.setText("");
		myScore = (TextView) root.findViewById(R.id.my_score);
		myGrade = (TextView) root.findViewById(R.id.my_gate);
		mySign = (TextView) root.findViewById(R.id.my_sign);
		cacheNum = (TextView) root.findViewById(R.id.r_clear_cache_num);
		versionName = (TextView) root.findViewById(R.id.r_version_num);
		login = (TextView) root.findViewById(R.id.r_login_txt);
		myPortrait = (ImageView) root.findViewById(R.id.my_portrait);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the cache size each time the fragment resumes, subject to the 5-second
		// throttle in loadCacheFileSize.
		loadCacheFileSize();
	}

	/**
	 * Starts at most one scan per 5000 ms. For example, with lastLoadTime at 10000 and the clock
	 * at 13000, the gap is 3000, so the call does nothing and the label keeps its old text.
	 * Otherwise the label is hidden until handler code 1 fills it.
	 */
	public void loadCacheFileSize() {
		if (System.currentTimeMillis() - lastLoadTime >= 5000) {
			lastLoadTime = System.currentTimeMillis();
			cacheNum.setVisibility(View.INVISIBLE);
			new Thread(new CacheLoadTask()).start();
		}
	}

	private void doWhenLogin() {
		mySex.setVisibility(View.VISIBLE);
		myScore.setVisibility(View.VISIBLE);
		myGrade.setVisibility(View.VISIBLE);
		mySign.setVisibility(View.VISIBLE);
		// Undoes doWhenLogout, where the score label served as a login button.
		myScore.setClickable(false);
		myScore.setOnClickListener(null);
		versionName.setVisibility(View.VISIBLE);
		versionName.setText(Utils.getVersionName(checkActivity()));
		login.setText("退出登陆");
		login.setCompoundDrawablesWithIntrinsicBounds(R.drawable.logout, 0, 0,
				0);
		// Reads the cached current user; if there is none, the header keeps whatever text it
		// already has.
		setMyInfo();
	}

	private void setPortrait(User user) {
		// Does nothing when the user has no portrait file, so the image already shown stays.
		if (user.getPortrait() != null) {
			// The radius handed to the loader is half the configured portrait dimension.
			int radius = checkActivity().getResources()
					.getDimensionPixelSize(R.dimen.setting_portrait_size) / 2;
			ImgLoaderMgr.getInstance(checkActivity().getApplicationContext())
					.displayPersonIcon(checkActivity(), myPortrait,
							user.getPortrait().getFileUrl(), radius,
							new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String arg0,
										View arg1) {

								}

								@Override
								public void onLoadingFailed(String arg0,
										View arg1, FailReason arg2) {
									// Every outcome except start dismisses the progress dialog.
									// After an upload, this is how the dialog opened by updateIcon
									// gets closed.
									dismissPDialog();
								}

								@Override
								public void onLoadingComplete(String arg0,
										View arg1, Bitmap arg2) {
									loadCacheFileSize();
									dismissPDialog();
								}

								@Override
								public void onLoadingCancelled(String arg0,
										View arg1) {
									dismissPDialog();
								}

							});
		}
	}

	private void setMyInfo() {
		User user = User.getCurrentUser(checkActivity(), User.class);
		if (user != null) {

			// Only FData.Sexy_Female selects the female icon; any other value, including an unset
			// one, shows the male icon.
			mySex.setCompoundDrawablesWithIntrinsicBounds(user.getSex() == FData.Sexy_Female ? R.drawable.sex_female
					: R.drawable.sex_male, 0, 0, 0);
			mySex.setText(user.getNickName());
			mySign.setText("签名:" + user.getSign());
			setPortrait(user);
			loadScoreAndGrade();
		}
	}

	private void doWhenLogout() {
		mySex.setVisibility(View.GONE);
		myScore.setVisibility(View.VISIBLE);
		myGrade.setVisibility(View.GONE);
		mySign.setVisibility(View.GONE);
		// The score label becomes a login prompt. onClick's my_score case sends it to loginTask.
		myScore.setText("点击登陆");
		myScore.setClickable(true);
		myScore.setOnClickListener(this);
		versionName.setVisibility(View.VISIBLE);
		versionName.setText(Utils.getVersionName(checkActivity()));
		login.setText("登陆");
		login.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login, 0, 0, 0);
		// Resets the portrait so the previous user's image does not stay on screen.
		myPortrait.setImageResource(R.drawable.default_portrait);
	}

	/*********************************** click task ********************************/
	Runnable loginTask = new ChangeTask(R.id.r_login_diary, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {

		}
	};
	/**
	 * Reached only from the confirm button of showLogoutDialog; it resets the header to the
	 * logged-out state.
	 */
	Runnable logoutTask = new ChangeTask(R.id.r_login_diary, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {
			doWhenLogout();
		}
	};
	Runnable myinfoTask = new ChangeTask(R.id.r_my_info, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {
		}
	};
	Runnable pwdTask = new ChangeTask(R.id.r_my_pwd, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {

		}
	};
	/**
	 * Opens the source picker that starts the portrait chain.
	 */
	Runnable portraitTask = new ChangeTask(R.id.r_my_portrait, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {

			showAlbumDialog();

		}
	};
	/**
	 * Asks for confirmation before anything is deleted.
	 */
	ChangeTask cacheTask = new ChangeTask(R.id.r_clear_cache, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {
			showClearCacheDialog();
		}
	};
	Runnable feedbackTask = new ChangeTask(R.id.r_feedback, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {
		}
	};
	ChangeTask aboutTask = new ChangeTask(R.id.r_about_diary, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {
			Intent intent = new Intent(checkActivity(), AboutActivity.class);
			startActivity(intent);
		}
	};
	/**
	 * Shows "暂无更新" when the response is null or the server version code equals the local one. Any
	 * other result gets no message from this listener.
	 */
	Runnable versionTask = new ChangeTask(R.id.r_version, InvalidResId) {

		@Override
		boolean turn() {
			return true;
		}

		@Override
		void extrasTask() {
			// The listener is registered before update is called so that this check's response
			// reaches it.
			BmobUpdateAgent.setUpdateListener(new BmobUpdateListener() {

				@Override
				public void onUpdateReturned(int type, UpdateResponse data) {
					if (data != null) {
						int newVersionCode = data.version_i;
						int localVersionCode = Utils
								.getVersionCode(checkActivity());
						if (newVersionCode == localVersionCode) {
							Utils.showMsg(checkActivity(), "暂无更新");
						}

					} else {
						Utils.showMsg(checkActivity(), "暂无更新");
					}
				}
			});
			BmobUpdateAgent.update(checkActivity());

		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.my_score:
			// The logged-out score prompt uses the same loginTask as the login entry.
			selectItem(v, false, false, loginTask);
			break;
		case R.id.r_my_portrait:
			selectItem(v, false, false, portraitTask);
			break;
		case R.id.r_my_pwd:
			selectItem(v, false, false, pwdTask);
			break;
		case R.id.r_my_info:
			selectItem(v, false, false, myinfoTask);
			break;
		case R.id.r_clear_cache:
			selectItem(v, false, false, cacheTask);
			break;
		case R.id.r_version:
			selectItem(v, false, false, versionTask);
			break;
		case R.id.r_about_diary:
			selectItem(v, false, false, aboutTask);
			break;
		case R.id.r_feedback:
			selectItem(v, false, false, feedbackTask);
			break;
		case R.id.r_login_diary:
			// Login state is read at click time; a logged-in user first gets a confirmation dialog
			// before logoutTask runs.
			if (Utils.isLogin(checkActivity())) {
				showLogoutDialog(v);
			} else {
				selectItem(v, false, false, loginTask);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Public entry that applies the logged-in state and reloads the user's info and score.
	 */
	public void loadMyInfo() {
		doWhenLogin();
	}

	/**
	 * 显示旋转等待对话框
	 */
	private void showPDialog(String title, String msg) {
		// A single PDialog is created on first use; later calls reset its title and message and
		// show it again.
		if (pDialog == null) {
			pDialog = new PDialog(checkActivity(), title, msg).show();
		} else {
			pDialog.setTitle(title).setMsg(msg).show();
		}

	}

	/**
	 * 隐藏旋转等待对话框
	 */
	private void dismissPDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	/**************************** self method ***********************/
	private void showAlbumDialog() {
		// The one dialog field is shared with the clear-cache and logout prompts. Each call resets
		// the message and both actions, so a reused dialog never keeps another prompt's buttons.
		if (dialog == null) {
			dialog = new MyDialog(
					checkActivity(),
					"设置头像，选择照片来源",
					"相册",
					"相机")
					.setLeftAction(new View.OnClickListener() {
						public void onClick(View view) {

							dialog.dismiss();
							// Set before launching so that onActivityResult and saveToSdCard build
							// the same file names.
							dateTime = String.valueOf(System.currentTimeMillis());
							// 从相册选取
							getAvataFromAlbum();
						}
					})
					.setRightAction(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							dateTime = String.valueOf(System.currentTimeMillis());
							// 图片从相机来
							getAvataFromCamera();
						}
					}).show();
		} else {
			dialog.setShowMsg("设置头像，选择照片来源", "相册", "相机")
					.setLeftAction(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
							dateTime = String.valueOf(System.currentTimeMillis());
							// 从相册选取
							getAvataFromAlbum();
						}
					})
					.setRightAction(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
							dateTime = String.valueOf(System.currentTimeMillis());
							// 图片从相机来
							getAvataFromCamera();
						}
					}).show();
		}

	}

	private void showClearCacheDialog() {
		if (dialog == null) {
			dialog = new MyDialog(checkActivity(),
					"清除图片之后，显示时会重新从网络加载，确定清除？", "清除", "不清除")
					.setLeftAction(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
							// The progress dialog stays up until handler code 2, which
							// ClearCacheTask sends when clearing finishes.
							showPDialog("清除图片缓存", "正在清除图片缓存，图片越多耗时越长，请稍等...");
							new Thread(new ClearCacheTask()).start();
						}
					}).setRightAction(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					}).show();
		} else {
			dialog.setShowMsg("清除图片之后，显示时会重新从网络加载，确定清除？", "清除", "不清除")
					.setLeftAction(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
							showPDialog("清除图片缓存", "正在清除图片缓存，图片越多耗时越长，请稍等...");
							new Thread(new ClearCacheTask()).start();
						}
					}).setRightAction(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					}).show();
		}

	}

	private void showLogoutDialog(final View v) {
		if (dialog == null) {
			// The clicked view v is captured so that logoutTask is selected against that entry.
			dialog = new MyDialog(checkActivity(), "确定退出登陆？", "退出", "再呆一会")
					.setLeftAction(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
							selectItem(v, false, false, logoutTask);
						}
					}).setRightAction(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					}).show();
		} else {
			dialog.setShowMsg("确定退出登陆？", "退出", "再呆一会")
					.setLeftAction(new View.OnClickListener() {
						public void onClick(View view) {
							dialog.dismiss();
							selectItem(v, false, false, logoutTask);
						}
					}).setRightAction(new View.OnClickListener() {
						public void onClick(View v) {
							dialog.dismiss();
						}
					}).show();
		}

	}

	/**
	 * 从相机获得图片
	 */
	private void getAvataFromCamera() {
		// 照片保存在缓存目录下，以时间命名
		File f = new File(StorageUtils.getCacheDirectory(checkActivity()),
				dateTime);
		// Any existing file with this name is replaced by an empty one, and the camera writes into
		// it through EXTRA_OUTPUT. If createNewFile fails, the stack trace is printed and the
		// intent is still launched.
		if (f.exists()) {
			f.delete();
		}
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Uri uri = Uri.fromFile(f);
		Log.e("uri", uri + "");
		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, CAMERA_REQUEST_CODE);
	}

	/**
	 * 直接从相册获取
	 */
	private void getAvataFromAlbum() {
		// Any image picker can answer; its Uri comes back as data.getData() under
		// PHOTO_REQUEST_GALLERY.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that are not RESULT_OK are ignored, except a cancelled or failed crop, which
		// closes the progress dialog.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA_REQUEST_CODE:
				// The file is rebuilt from dateTime, so it is the same one handed to the camera.
				File file = new File(
						StorageUtils.getCacheDirectory(checkActivity()), dateTime
								+ "");
				if (file.exists()) {
					// Zero length means the camera wrote nothing, so no crop is started.
					if (file.length() <= 0) {
						return;
					}
					Uri uri = Uri.fromFile(file);
					startPhotoZoom(uri);
				}
				break;
			case PHOTO_REQUEST_GALLERY:
				if (data != null)
					// 得到图片的Uri
					startPhotoZoom(data.getData());
				break;
			case PHOTO_REQUEST_CUT:
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// With return-data set, the crop app returns the bitmap inline under
						// "data"; it is saved to a file and then uploaded.
						Bitmap bitmap = extras.getParcelable("data");
						iconPath = saveToSdCard(bitmap);
						updateIcon(iconPath);
					}
				}
				break;
			}
		}else if(requestCode == PHOTO_REQUEST_CUT){
			dismissPDialog();
		}

	}

	/**
	 * A null path skips the upload. The file is uploaded first, then set as the current user's
	 * portrait, and then the user is updated. On success, setPortrait's image callbacks close the
	 * progress dialog. A failure at either step shows a message and closes it here.
	 */
	private void updateIcon(String avataPath) {
		if (avataPath != null) {
			final BmobFile file = new BmobFile(new File(avataPath));
			showPDialog("上传头像图片", "正在上传头像，请稍等...");
			file.upload(checkActivity(), new UploadFileListener() {
				@Override
				public void onSuccess() {

					Log.i(TAG, "上传文件成功。" + file.getFileUrl());
					User user = BmobUser.getCurrentUser(checkActivity(),
							User.class);
					user.setPortrait(file);
					user.update(checkActivity(), new UpdateListener() {

						@Override
						public void onSuccess() {
							Utils.showMsg(checkActivity(), "更改头像成功。");
							setPortrait(User.getCurrentUser(checkActivity(),
									User.class));
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							Utils.showMsg(checkActivity(), "更新头像失败。请检查网络~");
							dismissPDialog();
						}
					});
				}

				@Override
				public void onProgress(Integer arg0) {

				}

				@Override
				public void onFailure(int arg0, String arg1) {
					Utils.showMsg(checkActivity(), "上传头像失败。请检查网络~");
					dismissPDialog();

				}
			});
		}
	}

	/**
	 * 剪切图片
	 */
	public void startPhotoZoom(Uri uri) {
		try {
			// If no app handles this crop action, startActivityForResult throws, and the catch
			// below closes the progress dialog.
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			// 设置裁剪
			intent.putExtra("crop", "true");
			// aspectX aspectY 是宽高的比例
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			// outputX outputY 是裁剪图片宽高
			intent.putExtra("outputX", 250);
			intent.putExtra("outputY", 250);
			// Asks the crop app to scale small images up to the 250 by 250 output.
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);// 黑边
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTO_REQUEST_CUT);
		} catch (Exception e) {
			dismissPDialog();
		}

	}

	/**
	 * Writes to the cache directory under dateTime plus "_12"; for a dateTime of T, the file is
	 * T_12. The absolute path is returned whether or not the write succeeded; an error only prints
	 * a stack trace.
	 */
	public String saveToSdCard(Bitmap bitmap) {
		File file = new File(
				StorageUtils.getCacheDirectory(checkActivity()),dateTime + "_12");
		OutputStream out;
		try {
			out = new FileOutputStream(file);
			// JPEG at quality 100 in the cache directory. The stream is closed whatever compress
			// reports.
			try {
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					out.flush();
				}
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, file.getAbsolutePath());
		return file.getAbsolutePath();
	}

	/*********************************** override method ********************************/
	@Override
	public void doWhenConnectNet() {
		setMyInfo();
	}

	/*********************************** inner classes ********************************/
	class CacheLoadTask implements Runnable {

		@Override
		public void run() {
			File file = StorageUtils.getCacheDirectory(checkActivity());
			if (file == null || !file.exists() || !file.isDirectory()) {
				handler.sendMessage(handler.obtainMessage(1, "0B"));
				return;
			}
			long fileSize = 0;
			File[] files = file.listFiles();
			for (File f : files) {
				fileSize += f.length();
			}
			handler.sendMessage(handler.obtainMessage(1,
					Formatter.formatFileSize(checkActivity(), fileSize)));
		}

	}

	/**
	 * Clears the image loader's cache off the UI thread, then sends code 2 so the handler closes
	 * the progress dialog, reports the freed size and rescans.
	 */
	class ClearCacheTask implements Runnable {

		@Override
		public void run() {
			ImgLoaderMgr.getInstance(checkActivity()).clear();
			handler.sendEmptyMessage(2);
		}

	}

	/**
	 * Used throughout, including from worker threads and network callbacks. When the fragment is
	 * detached, it calls ichange.restart with Position.Right and returns the inherited activity
	 * field; otherwise it returns the live activity.
	 */
	@Override
	public Activity checkActivity() {
		if (getActivity() == null) {
			ichange.restart(IChangeMainFragment.Position.Right);
			return activity;
		}
		return getActivity();
	}

}
