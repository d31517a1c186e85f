/*
 * Builds the left sliding menu and binds its badges. onCreateView inflates eight entries,
 * registers each in the shared items list with this fragment as click listener, and onClick maps
 * each id to a ChangeTask that tells the host to show the matching main page. onActivityCreated
 * looks up the badge TextViews first, then fills them: diary and collection counts come from
 * asynchronous ScoreMgr callbacks, and the not-uploaded count comes straight from the local
 * database. setDefaultChoose picks the first item from the login state, and doWhenConnectNet
 * reloads the server counts.
 */
package com.galnonex.app.watchsnow.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bmob.v3.listener.CountListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.ReLocationPage;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.myinterface.IChangeMainFragment;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.FogUtils;

import java.util.List;

/**
 * 侧滑菜单——左侧菜单Fragment
 * 
 */
public class LeftMenuFragment extends BaseMenuFragment implements
		View.OnClickListener {

	/**
	 * Each task below returns true from turn and does nothing in extrasTask, so every click
	 * reaches changeTo with its own menu id and title.
	 */
	ChangeTask diaryTask = new ChangeTask(R.id.l_my_diary, R.string.l_my_diary) {
		@Override
		void extrasTask() {
		}

		@Override
		boolean turn() {
			return true;
		}
	};

	ChangeTask collectionTask = new ChangeTask(R.id.l_my_collection,
			R.string.l_my_collect) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	/**
	 * Declared as Runnable, not ChangeTask, which is enough because selectItem only needs run().
	 */
	Runnable unUploadTask = new ChangeTask(R.id.l_my_un_upload,
			R.string.l_my_unupload) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	Runnable nearTask = new ChangeTask(R.id.l_ta_near_diary,
			R.string.l_ta_near) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	Runnable plazaTask = new ChangeTask(R.id.l_ta_pazza_diary,
			R.string.l_ta_plaza) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	Runnable searchTask = new ChangeTask(R.id.l_ta_search_diary,
			R.string.l_ta_search) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	/**
	 * Sort and more-apps have no page title, so they pass InvalidResId.
	 */
	Runnable sortTask = new ChangeTask(R.id.l_ta_sort_diary,
			InvalidResId) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	Runnable moreTask = new ChangeTask(R.id.l_more_app,
			InvalidResId) {
		@Override
		void extrasTask() {

		}

		@Override
		boolean turn() {
			return true;
		}
	};

	private TextView myDiaryNum;
	private TextView myCollectNum;
	private TextView myUnuploadNum;
	private TextView fogAQI;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent, so layout params of the root come from the inflater defaults
		// rather than the container.
		View leftMenuView = inflater.inflate(R.layout.menu_content_left, null);
		// The empty listener makes the root clickable, so taps on blank menu space are handled
		// here and do not reach views underneath.
		leftMenuView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		// Each lookup uses an id from R.layout.menu_content_left; the order added here is the
		// order selectItem walks.
		View mydiary = leftMenuView.findViewById(R.id.l_my_diary);
		addView(items, mydiary);

		View mycol = leftMenuView.findViewById(R.id.l_my_collection);
		addView(items, mycol);

		View myup = leftMenuView.findViewById(R.id.l_my_un_upload);
		addView(items, myup);

		View near = leftMenuView.findViewById(R.id.l_ta_near_diary);
		addView(items, near);

		View plaza = leftMenuView.findViewById(R.id.l_ta_pazza_diary);
		addView(items, plaza);

		View search = leftMenuView.findViewById(R.id.l_ta_search_diary);
		addView(items, search);

		View sort = leftMenuView.findViewById(R.id.l_ta_sort_diary);
		addView(items, sort);

		View more = leftMenuView.findViewById(R.id.l_more_app);
		addView(items, more);

		return leftMenuView;
	}

	/**
	 * 添加子项目
	 * @param items
	 * @param item
	 */
	void addView(List<View> items, View item) {
		for (int index = 0; index < items.size(); index++) {
			View v = items.get(index);
			if (v.getId() == item.getId()) {
				items.remove(index);
			}
		}
		// Routes the click to onClick below, which picks the task by view id.
		item.setOnClickListener(this);
		items.add(item);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run first: the load methods below write to the badge fields that findViews assigns.
		findViews();
		loadDiaryCount();
		loadCollectCount();
		loadNoUploadNum();
		loadAQIData();
	}

	public void loadAQIData() {
		if(getActivity()!=null)
			FogUtils.setFog(getActivity(), fogAQI);
	}

	/**
	 * 加载我的日记数
	 */
	public void loadDiaryCount() {
		// With no logged-in user the badge is hidden and no count is requested.
		if (User.getCurrentUser(checkActivity()) == null) {
			myDiaryNum.setVisibility(View.GONE);
		} else {
			CountListener count = new CountListener() {
				@Override
				public void onSuccess(int num) {
					setDiary(num);
				}

				@Override
				public void onFailure(int code, String msg) {
					// A failed query is shown like a count of zero, which hides the badge.
					setDiary(0);
				}

				private void setDiary(int num) {
					// Zero or less hides the badge; a count of 3 shows the text "3".
					if (num <= 0) {
						myDiaryNum.setVisibility(View.GONE);
					} else {
						myDiaryNum.setVisibility(View.VISIBLE);
						myDiaryNum.setText(num + "");
					}
				}
			};
			ScoreMgr.getDiaryCount(checkActivity(), count);
		}
	}

	/**
	 * 加载收藏日记数
	 */
	public void loadCollectCount() {
		if (User.getCurrentUser(checkActivity()) == null) {
			myCollectNum.setVisibility(View.GONE);
		} else {
			CountListener count = new CountListener() {

				@Override
				public void onSuccess(int num) {
					setCollect(num);
				}

				@Override
				public void onFailure(int code, String msg) {
					setCollect(0);
				}

				private void setCollect(int num) {
					if (num <= 0) {
						myCollectNum.setVisibility(View.GONE);
					} else {
						myCollectNum.setVisibility(View.VISIBLE);
						myCollectNum.setText(num + "");
					}
				}
			};
			// Needs the user's objectId, so the user is fetched again typed as User.
			ScoreMgr.getCollectCount(checkActivity(), User.getCurrentUser(
					checkActivity(), User.class).getObjectId(), count);
		}
	}

	/**
	 * 加载没有上传的日记数
	 */
	public void loadNoUploadNum() {
		// When the fragment is detached, it asks the host to restart the left menu instead of
		// counting.
		if (getActivity() == null) {
			ichange.restart(IChangeMainFragment.Position.Left);
		} else {
			User user = User.getCurrentUser(checkActivity(), User.class);
			if (user != null) {
				// Runs the local database query synchronously on the caller's thread.
				int number = DBDao.getInstance(
						checkActivity().getApplicationContext())
						.getNoUploadNumber(user);
				if (number > 0) {
					myUnuploadNum.setVisibility(View.VISIBLE);
					myUnuploadNum
							.setText(String.valueOf(number));
				} else {
					// Clears the old number before hiding, so a later show never flashes a stale
					// value.
					myUnuploadNum.setText("");
					myUnuploadNum.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Depends on getView(), so it is valid only after onCreateView has returned a view.
	 */
	private void findViews() {
		myDiaryNum = (TextView) getView().findViewById(R.id.l_my_diary_num);
		myCollectNum = (TextView) getView().findViewById(
				R.id.l_my_collection_num);
		myUnuploadNum = (TextView) getView().findViewById(
				R.id.l_my_un_upload_num);
		fogAQI=(TextView) getView().findViewById(R.id.fog_aqi);
		// Tapping the AQI text opens ReLocationPage.
		fogAQI.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(getActivity(), ReLocationPage.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * 用户登录了就选中“ 我的日记”，没有登录选中“大家的日记”
	 */
	public void setDefaultChoose(Context context) {
		// Does nothing until the view exists. isMenuClose is false, so the menu is not toggled here.
		if (getView() != null) {
			// Logged-in users start on my diaries, everyone else on the plaza list.
			if (User.getCurrentUser(checkActivity()) != null) {
				this.selectItem(getView().findViewById(R.id.l_my_diary), false,
						true, diaryTask);
			} else {
				this.selectItem(getView().findViewById(R.id.l_ta_pazza_diary),
						false, true, plazaTask);
			}
		}
	}

	@Override
	public void doWhenConnectNet() {
		// Refreshes only the two server counts; the local not-uploaded count and the AQI text are
		// left as they are.
		if (getActivity() == null) {
			ichange.restart(IChangeMainFragment.Position.Left);
		} else {
			loadDiaryCount();
			loadCollectCount();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// The first six entries close the menu and stay highlighted after the page changes.
		switch (v.getId()) {
		case R.id.l_my_diary:
			// 改变主界面
			this.selectItem(v, true, true, diaryTask);
			break;
		case R.id.l_my_collection:
			// 改变主界面
			this.selectItem(v, true, true, collectionTask);
			break;
		case R.id.l_my_un_upload:
			// 改变主界面
			this.selectItem(v, true, true, unUploadTask);
			break;
		case R.id.l_ta_near_diary:
			// 改变主界面
			this.selectItem(v, true, true, nearTask);
			break;
		case R.id.l_ta_pazza_diary:
			// 改变主界面
			this.selectItem(v, true, true, plazaTask);
			break;
		case R.id.l_ta_search_diary:
			// 改变主界面
			this.selectItem(v, true, true, searchTask);
			break;
		// Both cases pass isMenuClose=false and isItemSelected=false, so the menu stays open and the
		// current highlight is kept.
		case R.id.l_ta_sort_diary:
			// 改变主界面
			this.selectItem(v, false, false, sortTask);
			break;
		case R.id.l_more_app:
			// 改变主界面
			this.selectItem(v, false, false, moreTask);
			break;
		default:
			break;
		}
	}

	@Override
	public Activity checkActivity() {
		// When detached, asks for a restart and falls back to the activity saved in onAttach,
		// which is still null if onAttach never ran.
		if (getActivity() == null) {
			ichange.restart(IChangeMainFragment.Position.Left);
			return activity;
		}
		return getActivity();
	}
}
