/*
 * Lists users ranked by descending scoreNum from a Bmob query, one page of FData.NUMBERS_PER_PAGE
 * at a time. The first load and each pull-down reset the query to page 0 in REFRESH mode, which
 * replaces the list. A pull-up uses LOAD_MORE, which appends the next page. pageNum is
 * post-incremented on every query and decremented again on an empty result or an error, so the
 * same page is requested next time. setState switches the progress bar, tip text and list
 * visibility to match the loading phase, and tapping a row opens that user's personal page.
 */
package com.galnonex.app.watchsnow;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.adapter.UserAdapter;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.Utils;
import com.tencent.stat.EasyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserSortActivity extends EasyActivity {
	private TextView back, title;
	private int currentIndex;
	/** 下拉刷新listView */
	private PullToRefreshListView mPullRefreshListView;

	private ListView listview;

	/**
	 * Index of the next page to request. fetchUser advances it before the reply arrives.
	 */
	private int pageNum;

	protected int position;

	private UserAdapter mAdapter;

	private List<User> mListItems;

	/**
	 * Read in onSuccess to decide between clearing the list and appending to it.
	 */
	private RefreshType mRefreshType = RefreshType.LOAD_MORE;

	private String lastItemTime;
	
	private TextView networkTips;

	private ProgressBar progressbar;
	private View searchContainer;
	
	/** 正常 */
	private static final int NORMAL = 4;
	/** 正在加载 */
	private static final int LOADING = 1;
	/** 加载完成 */
	private static final int LOADING_COMPLETED = 2;
	/** 加载失败 */
	private static final int LOADING_FAILED = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sort);
		
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0, R.drawable.title_logo_normal, 0);
		
		title = (TextView) findViewById(R.id.top_title);
		title.setText("用户排行榜");

		findViewById(R.id.top_setting).setVisibility(View.GONE);
		
		findViewById(R.id.top_write).setVisibility(View.GONE);
		searchContainer = findViewById(R.id.search_container);
		searchContainer.setVisibility(View.GONE);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		networkTips = (TextView) findViewById(R.id.tips_or_action);
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		// BOTH allows both a pull-down refresh and a pull-up load-more.
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(UserSortActivity.this, System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Restores BOTH because a failed load with an empty list narrows the mode to
				// PULL_FROM_START.
				mPullRefreshListView.setMode(Mode.BOTH);
				mRefreshType = RefreshType.REFRESH;
				pageNum = 0;
				lastItemTime = getCurrentTime();
				fetchData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				mRefreshType = RefreshType.LOAD_MORE;
				fetchData();
			}

		});

		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {

			@Override
			public void onLastItemVisible() {
			}
		});
		
		listview = mPullRefreshListView.getRefreshableView();

		// 设置Adapter
		mListItems = new ArrayList<User>();
		mAdapter = new UserAdapter(this, mListItems);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ListView positions count header rows, so the header count is subtracted. With
				// one header, tapping position 1 opens item 0.
				Utils.enterPersonal(getApplicationContext(), mListItems.get(position - listview.getHeaderViewsCount()));
			}
		});
		load();
	}
	
	/**
	 * Performs the same reset as a pull-down, without setting the last-updated label.
	 */
	private void load() {
		mPullRefreshListView.setMode(Mode.BOTH);
		mRefreshType = RefreshType.REFRESH;
		pageNum = 0;
		lastItemTime = getCurrentTime();
		fetchData();
	}

	/**
	 * 获取当前的时间 "yyyy-MM-dd HH:mm:ss"
	 * 
	 * @return
	 */
	private String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * 加载网络数据
	 */
	public void fetchData() {
		fetchUser();
	}

	/** 刷新的类型：刷新或加载更多 */
	public enum RefreshType {
		REFRESH, LOAD_MORE
	}

	/**
	 * 抓取用户排行
	 */
	public void fetchUser() {
		setState(LOADING);
		BmobQuery<User> query = new BmobQuery<User>();
		// 按积分降序查询
		query.order("-scoreNum");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		// Worked example for a page size of N: the first call skips 0 rows and leaves pageNum at
		// 1, and the next call skips N rows.
		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE);
		// Fetches the related portrait and location objects with each user in the same query.
		query.include("portrait,location");
		query.findObjects(this, findDataFromNet);
	}

	FindListener<User> findDataFromNet = new FindListener<User>() {
		@Override
		public void onSuccess(List<User> list) {
			// An empty page or a null last element means there is no more data. Undoing the
			// increment makes the next pull-up request the same page again.
			if (list.size() == 0 || list.get(list.size() - 1) == null) {
				Utils.showMsg(UserSortActivity.this, "暂无更多数据~");
				pageNum--;
				setState(LOADING_COMPLETED);
				mPullRefreshListView.onRefreshComplete();
			} else {
				// REFRESH replaces the old rows. LOAD_MORE keeps them and appends the new page.
				if (mRefreshType == RefreshType.REFRESH) {
					mListItems.clear();
				}

				mListItems.addAll(list);
				// 刷新Adapter
				mAdapter.notifyDataSetChanged();
				setState(LOADING_COMPLETED);
				mPullRefreshListView.onRefreshComplete();
			}
		}

		@Override
		public void onError(int arg0, String arg1) {
			// Undoes the increment from fetchUser so that a retry requests the same page.
			pageNum--;
			setState(LOADING_FAILED);
			mPullRefreshListView.onRefreshComplete();
		}

	};

	/**
	 * Switches the progress bar, tip text and list for the loading phase. Values with no case,
	 * such as NORMAL, change nothing.
	 */
	public void setState(int state) {
		switch (state) {
		case LOADING:
			// Hides the list only when it is empty, so loaded rows stay on screen during a
			// load-more.
			if (mListItems.size() == 0) {
				mPullRefreshListView.setVisibility(View.GONE);
			}
			progressbar.setVisibility(View.VISIBLE);
			networkTips.setVisibility(View.GONE);
			break;
		case LOADING_COMPLETED:
			networkTips.setVisibility(View.GONE);
			progressbar.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.setMode(Mode.BOTH);
			break;
		case LOADING_FAILED:
			// With nothing loaded, the list stays visible with only pull-down enabled, and the tip
			// appears so the user can retry by pulling. With rows loaded, only the progress bar is
			// hidden.
			if (mListItems.size() == 0) {
				mPullRefreshListView.setVisibility(View.VISIBLE);
				mPullRefreshListView.setMode(Mode.PULL_FROM_START);
				networkTips.setVisibility(View.VISIBLE);
			}
			progressbar.setVisibility(View.GONE);
			break;
		}

	}
	
	public void onClickLeftMenu(View v) {
		finish();
	}

}
