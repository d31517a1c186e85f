/*
 * Shows a pull-to-refresh list of diaries in one of six modes, fetched page by page from the Bmob
 * backend or, for unsent entries, read from the local database. Each fetch method first calls
 * resetPageNum to record the mode and set the adapter flags, then builds a query whose skip comes
 * from pageNum and hands the result to findDiaryFromNet or findCollectFromNet. Those listeners run
 * setRelationList to fill the shared praise and collect maps and to insert placeholder rows. They
 * then append to or replace mListItems and switch the loading views through setState.
 * lastFindModel changes only when a load finishes, so comparing it with findModel tells whether
 * the mode changed since then.
 */
package com.galnonex.app.watchsnow.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.FindListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.MainActivity;
import com.galnonex.app.watchsnow.ShowDiaryActivity;
import com.galnonex.app.watchsnow.WriteDiaryActivity;
import com.galnonex.app.watchsnow.adapter.DiaryAdapter;
import com.galnonex.app.watchsnow.db.DB;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Collect;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the paging state (mode, page number, refresh type), which pull gestures, the search button
 * and calls from the host activity all drive through fetchData.
 */
public class MainFragment extends Fragment {

	/**
	 * Returns this so it can be chained at creation. The stored activity is used wherever
	 * getActivity() returns null.
	 */
	public MainFragment setActivity(Activity a) {
		this.activity = a;
		return this;
	}
	
	private Activity activity;

	/**
	 * View states passed to setState; NORMAL leaves every view as it is.
	 */
	private static final int LOADING = 1;
	private static final int LOADING_COMPLETED = 2;
	private static final int LOADING_FAILED = 3;
	private static final int NORMAL = 4;

	public enum RefreshType {
		REFRESH, LOAD_MORE
	}

	public enum FindModel {
		MyDiary, MyCollect, NoUpload, Nearby, Plaza, Search
	}

	/**
	 * REFRESH makes the next successful load replace mListItems; LOAD_MORE makes it append.
	 */
	private RefreshType mRefreshType = RefreshType.LOAD_MORE;
	private FindModel findModel = FindModel.Plaza;
	/**
	 * Mode of the last finished load; set only by the two listeners and doNoUpload.
	 */
	private FindModel lastFindModel = findModel;
	/**
	 * Index of the next page to request. Each network fetch reads it and then increments it, and
	 * an empty or failed result decrements it so that the same page is asked for again.
	 */
	private int pageNum;

	private PullToRefreshListView mPullRefreshListView;
	private ListView listview;
	private TextView networkTips;
	private ProgressBar progressbar;

	private String lastItemTime;
	private List<Diary> mListItems;
	private DiaryAdapter mAdapter;

	private View searchAction;
	private View searchContainer;
	private EditText searchKey;

	/**
	 * Filled from DBDao for the ids of loaded diaries and shared by reference with the adapter;
	 * entries are only ever added here.
	 */
	private Map<String, LocalBean> praiseList;
	private Map<String, LocalBean> collectList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.diary_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View contentView = getView();

		praiseList = new HashMap<String, LocalBean>();
		collectList = new HashMap<String, LocalBean>();

		searchContainer = contentView.findViewById(R.id.search_container);
		searchAction = contentView.findViewById(R.id.search_action);
		searchKey = (EditText) contentView.findViewById(R.id.search_key);
		searchContainer.setVisibility(View.GONE);

		mPullRefreshListView = (PullToRefreshListView) contentView
				.findViewById(R.id.pull_refresh_list);
		networkTips = (TextView) contentView.findViewById(R.id.tips_or_action);
		progressbar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		// BOTH enables pull-down refresh and pull-up load-more.
		mPullRefreshListView.setMode(Mode.BOTH);

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(
								getActivity() == null ? activity
										: getActivity(), System
										.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);

						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);

						// A pull-down restarts at page 0 in REFRESH mode, so the result replaces
						// the list instead of being appended.
						mPullRefreshListView.setMode(Mode.BOTH);
						mRefreshType = RefreshType.REFRESH;
						pageNum = 0;
						lastItemTime = getCurrentTime();

						fetchData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Keeps pageNum, so the page after the last one loaded is requested.
						mRefreshType = RefreshType.LOAD_MORE;
						fetchData();
					}

				});
		mPullRefreshListView
				.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {

					}
				});
		listview = mPullRefreshListView.getRefreshableView();

		mListItems = new ArrayList<Diary>();
		// The adapter gets the same list and maps, so changes made here show after
		// notifyDataSetChanged.
		mAdapter = new DiaryAdapter(getActivity() == null ? activity
				: getActivity(), mListItems, praiseList, collectList);
		listview.setAdapter(mAdapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position counts list headers, so those are subtracted to index mListItems.
				Diary diary = mListItems.get(position - listview.getHeaderViewsCount());

				// Unsent diaries open in the editor, with the fragment getting the result. Others
				// open in the viewer, with the result going to the activity. Placeholder rows are
				// ignored in both cases.
				if (mAdapter.isNoUpload && diary!= null && diary.getType() != FData.InValidType) {
					Intent intent = new Intent(getActivity() == null ? activity : getActivity(),
							WriteDiaryActivity.class);
					intent.putExtra("diary", diary);
					startActivityForResult(intent, MainActivity.Request_Edit);
				} else if (position <= mListItems.size() - 1 && position >= 0 && diary!= null && diary.getType() != FData.InValidType) {
					Intent intent = new Intent(getActivity() == null ? activity : getActivity(),
							ShowDiaryActivity.class);
					intent.putExtra("diary", diary);
					(getActivity() == null ? activity : getActivity()).startActivityForResult(intent, MainActivity.Request_Delete);
				}
			}
		});

		searchAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String keywords = searchKey.getText().toString();
				if (TextUtils.isEmpty(keywords)) {
					Utils.showMsg((getActivity() == null ? activity : getActivity()), "请输入搜索关键词，谢谢~");
					return;
				}

				// Starts a fresh search at page 0 in REFRESH mode, so the results replace the
				// current list. resetPageNum is not called, so findModel keeps its value; the
				// button sits in the container that is visible only in Search mode.
				hideSoftInput();
				mPullRefreshListView.setMode(Mode.BOTH);
				mRefreshType = RefreshType.REFRESH;
				pageNum = 0;
				lastItemTime = getCurrentTime();
				
				doSearch(keywords);
			}
		});
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) (getActivity() == null ? activity : getActivity())
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchContainer.getWindowToken(), 0);
	}

	private String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * Changes page in place: it records collects, loads praise and collect flags, then inserts
	 * placeholder rows, so callers see the grown list afterwards. Does nothing when page is null.
	 */
	private void setRelationList(List<Diary> page) {
		if (page == null) {
			return;
		}
		User user = User.getCurrentUser((getActivity() == null ? activity : getActivity()),
				User.class);
		// In MyCollect mode every fetched diary is one the user collected, so each is stored as
		// collected in the local database.
		if (page.size() > 0
				&& findModel == FindModel.MyCollect && user != null) {
			for (Diary diary : page) {
				if (diary.getType() == FData.InValidType) {
					continue;
				}
				LocalBean collect = new LocalBean();
				collect.did = diary.getObjectId();
				collect.uid = user.getObjectId();
				collect.state = DB.YES;
				DBDao.getInstance((getActivity() == null ? activity : getActivity()).getApplicationContext())
						.updateCollect(collect);
			}
		}
		if (user != null && page.size() > 0) {
			// Slots for diaries with an empty id stay null in the array passed to DBDao.
			String[] dids = new String[page.size()];
			for (int i = 0; i < page.size(); i++) {
				if (!TextUtils.isEmpty(page.get(i).getObjectId())) {
					dids[i] = page.get(i).getObjectId();
				}
			}
			praiseList.putAll(DBDao.getInstance((getActivity() == null ? activity : getActivity())).getPraises(
					user.getObjectId(), dids));
			collectList.putAll(DBDao.getInstance((getActivity() == null ? activity : getActivity())).getCollects(
					user.getObjectId(), dids));
		}
		
		// insert a placeholder item (type -100) after every five entries
		if(page.size() > 0) {
			// Inserts from the end towards the start, so indexes not yet visited are not shifted
			// by earlier inserts. For a page of 12 with an interval of 5, markers go in at 12, 7
			// and 2.
			for (int i = page.size(); i > 0; i=i-FData.Number_Interval) {
				Diary ad = new Diary();
				ad.setType(FData.InValidType);
				page.add(i, ad);
			}
		}
	}

	/**
	 * Dispatches on the current findModel. Each branch calls resetPageNum with that same mode, so
	 * this call never switches modes.
	 */
	public void fetchData() {
		switch (findModel) {
		case MyDiary:
			fetchMyDiaryData();
			break;
		case MyCollect:
			fetchMyCollectData();
			break;
		case NoUpload:
			fetchMyNoUploadData();
			break;
		case Nearby:
			fetchNearData();
			break;
		case Plaza:
			fetchPlazaData();
			break;
		case Search:
			fetchSearchData();
			break;
		default:
			break;
		}
	}

	/**
	 * Must run before a query is built. On a mode change it zeroes pageNum and sets REFRESH, so
	 * the first page of the new mode replaces the old list.
	 */
	private void resetPageNum(FindModel fm) {
		this.findModel = fm;
		if (lastFindModel != findModel) {
			pageNum = 0;
			mRefreshType = RefreshType.REFRESH;
		}

		// These adapter flags describe the new mode for row rendering and for the click handler.
		mAdapter.showIsPublic = (findModel == FindModel.MyDiary || findModel == FindModel.NoUpload);
		mAdapter.isCollect = (fm == FindModel.MyCollect);
		mAdapter.isNoUpload = (fm == FindModel.NoUpload);
		mAdapter.isNearby = (fm == FindModel.Nearby);

		// Search and NoUpload clear the list as soon as they are entered, so rows from the
		// previous mode are not shown meanwhile.
		if (findModel == FindModel.Search) {
			searchContainer.setVisibility(View.VISIBLE);
			if (lastFindModel != findModel) {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
				mRefreshType = RefreshType.REFRESH;
				pageNum = 0;
			}
		} else {
			searchContainer.setVisibility(View.GONE);
		}

		if (mAdapter.isNoUpload) {
			if (lastFindModel != findModel) {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
				mRefreshType = RefreshType.REFRESH;
				pageNum = 0;
			}
		}
	}

	public void fetchMyDiaryData() {
		resetPageNum(FindModel.MyDiary);
		// Set before the query so the spinner shows during the network call.
		setState(LOADING);

		BmobQuery<Diary> query = new BmobQuery<Diary>();
		query.order("-updatedAt");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereNotEqualTo("state", Diary.State_Delete);
		query.addWhereEqualTo("creator", User.getCurrentUser((getActivity() == null ? activity : getActivity()), User.class));
		// The skip uses the value before the increment: with N per page, the first call skips 0
		// and the third skips 2N.
		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE);
		query.include("creator,image,voice,location");
		query.findObjects((getActivity() == null ? activity : getActivity()), findDiaryFromNet);
	}

	public void fetchMyCollectData() {
		resetPageNum(FindModel.MyCollect);
		User user = User.getCurrentUser((getActivity() == null ? activity : getActivity()), User.class);
		setState(LOADING);

		BmobQuery<Collect> query = new BmobQuery<Collect>();
		query.order("-updatedAt");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereEqualTo("uid", user.getObjectId());
		BmobQuery<Diary> inner = new BmobQuery<Diary>();
		inner.addWhereNotEqualTo("state", Diary.State_Delete);
		// Keeps only collects whose linked diary is not deleted, by means of an inner query on the
		// Diary class.
		query.addWhereMatchesQuery("diary", Diary.class.getSimpleName(), inner);
		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE);
		// Nested includes bring each diary with its creator, image, voice and location, which
		// findCollectFromNet unwraps.
		query.include("diary,diary.creator,diary.image,diary.voice,diary.location");
		query.findObjects((getActivity() == null ? activity : getActivity()), findCollectFromNet);

	}

	public void fetchMyNoUploadData() {
		resetPageNum(FindModel.NoUpload);
		// Reads the local database 200 ms later through the fragment's handler, which is bound to
		// the thread that created the fragment.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doNoUpload();
			}
		}, 200);
	}

	/**
	 * Loads all unsent diaries of the current user at once, with no paging, so a non-empty result
	 * replaces the whole list.
	 */
	private void doNoUpload() {
		List<Diary> ls = DBDao.getInstance((getActivity() == null ? activity : getActivity()).getApplicationContext())
				.getAllDiarys(User.getCurrentUser((getActivity() == null ? activity : getActivity()), User.class));
		setRelationList(ls);


		if (ls == null || ls.size() == 0 || ls.get(ls.size()-1)==null) {
			if (lastFindModel != findModel || mRefreshType == RefreshType.REFRESH) {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
			}
			Utils.showMsg((getActivity() == null ? activity : getActivity()), "暂无更多数据~");
			pageNum--;
			setState(LOADING_COMPLETED);
		} else {
			mListItems.clear();
			mListItems.addAll(ls);
			mAdapter.notifyDataSetChanged();
			setState(LOADING_COMPLETED);

			mPullRefreshListView.onRefreshComplete();
		}
		mPullRefreshListView.onRefreshComplete();

		// An empty list also shows a hint asking the user to write an entry.
		if (mListItems == null || mListItems.size() == 0) {
			networkTips.setVisibility(View.VISIBLE);
			networkTips.setText("没有未上传的雾霾游记，赶紧写一篇吧~");
		}

		// Marks the mode switch as finished for the next resetPageNum.
		lastFindModel = findModel;
	}

	public void fetchNearData() {
		resetPageNum(FindModel.Nearby);
		setState(LOADING);

		BmobQuery<Diary> query = new BmobQuery<Diary>();
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereEqualTo("state", Diary.State_Public);

		String la = PreUtils.getInstance().getValue((getActivity() == null ? activity : getActivity()),
				FData.Key_Latitude);
		String lo = PreUtils.getInstance().getValue((getActivity() == null ? activity : getActivity()),
				FData.Key_Longitude);
		// When no position is stored or it fails to parse, a location request is broadcast and the
		// query still runs, filtered only to public diaries.
		if (TextUtils.isEmpty(la) || TextUtils.isEmpty(lo)) {
			Utils.sendBroadcast((getActivity() == null ? activity : getActivity()), FData.Action_Request_Location);
			Utils.showMsg((getActivity() == null ? activity : getActivity()), "没有获取到您的地址，可能是网络或者GPS没有打开哦~");
		} else {
			try {
				double latitude = Double.parseDouble(la);
				double longitude = Double.parseDouble(lo);
				// BmobGeoPoint takes longitude first; the radius is 100 kilometres.
				query.addWhereWithinKilometers("location", new BmobGeoPoint(
						longitude, latitude), 100);
			} catch (NumberFormatException e) {
				Utils.sendBroadcast((getActivity() == null ? activity : getActivity()), FData.Action_Request_Location);
				Utils.showMsg((getActivity() == null ? activity : getActivity()), "没有获取到您的地址，可能是网络或者GPS没有打开哦~");
			}
		}
		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE);
		query.include("creator,image,voice,location");
		query.findObjects((getActivity() == null ? activity : getActivity()), findDiaryFromNet);
	}

	public void fetchPlazaData() {
		resetPageNum(FindModel.Plaza);
		setState(LOADING);

		BmobQuery<Diary> query = new BmobQuery<Diary>();
		query.order("-updatedAt");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereEqualTo("state", Diary.State_Public);
		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE);
		query.include("creator,image,voice,location");
		query.findObjects((getActivity() == null ? activity : getActivity()), findDiaryFromNet);
	}

	public void fetchSearchData() {
		resetPageNum(FindModel.Search);
		String keywords = searchKey.getText().toString();
		// Switching into search mode resets pageNum to 0 and then returns silently on empty
		// keywords. A pull on an existing search with the box cleared shows the prompt instead.
		// Either way a pull ends at once.
		if (TextUtils.isEmpty(keywords) && pageNum != 0) {
			Utils.showMsg((getActivity() == null ? activity : getActivity()), "请输入搜索关键词，谢谢~");
			mPullRefreshListView.onRefreshComplete();
			return;
		}
		if(TextUtils.isEmpty(keywords) && pageNum == 0) {
			mPullRefreshListView.onRefreshComplete();
			return;
		}

		doSearch(keywords);
	}

	/**
	 * Shared by the search button and by pulls in Search mode; the caller has already set pageNum
	 * and mRefreshType.
	 */
	private void doSearch(String keywords) {
		setState(LOADING); 

		BmobQuery<Diary> query = new BmobQuery<Diary>();
		query.order("-updatedAt");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereEqualTo("state", Diary.State_Public);

		BmobQuery<Diary> qc = new BmobQuery<Diary>();
		qc.addWhereContains("content", keywords);
		BmobQuery<Diary> qa = new BmobQuery<Diary>();
		qa.addWhereContains("address", keywords);
		BmobQuery<Diary> qn = new BmobQuery<Diary>();
		qn.addWhereContains("nickName", keywords);
		BmobQuery<Diary> qt = new BmobQuery<Diary>();
		qt.addWhereContains("title", keywords);
		List<BmobQuery<Diary>> or = new ArrayList<BmobQuery<Diary>>();
		or.add(qc);
		or.add(qa);
		or.add(qn);
		or.add(qt);
		// A diary matches when the keyword appears in any of content, address, nickName or title.
		query.or(or);

		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE);
		query.include("creator,image,voice,location");
		query.findObjects((getActivity() == null ? activity : getActivity()), findDiaryFromNet);
	}

	/**
	 * Only LOADING, LOADING_COMPLETED and LOADING_FAILED change any views.
	 */
	public void setState(int state) {
		switch (state) {
		case LOADING:
			// The list is hidden only when it is empty, so existing rows stay visible while more
			// load.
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
		// With no rows, the list stays visible for pull-down only, next to a hint whose text
		// depends on whether the mode shows the user's own data.
		case LOADING_FAILED:
			if (mListItems.size() == 0) {
				mPullRefreshListView.setVisibility(View.VISIBLE);
				mPullRefreshListView.setMode(Mode.PULL_FROM_START);
				
				networkTips.setVisibility(View.VISIBLE);
				if(findModel == FindModel.MyCollect || findModel == FindModel.MyDiary) {
					networkTips.setText("下拉刷新，上拉加载更多数据~\n网络不给力,或者没开始写雾霾游记?\n赶紧写一篇吧~");
				} else 
					networkTips.setText("下拉刷新，上拉加载更多数据~\n网络不给力,检查一下有没有联网吧~");
				
			}
			progressbar.setVisibility(View.GONE);
			break;
		case NORMAL:

		default:
			break;
		}
	}

	/**
	 * Handles the results of every Diary query. setRelationList runs first, so ls already holds
	 * placeholder rows when its size is checked.
	 */
	FindListener<Diary> findDiaryFromNet = new FindListener<Diary>() {

		@Override
		public void onSuccess(List<Diary> ls) {
			setRelationList(ls);

			if (ls.size() == 0 || ls.get(ls.size()-1)==null) {
				// A refresh or a new mode that finds nothing leaves an empty list.
				if (lastFindModel != findModel || mRefreshType == RefreshType.REFRESH) {
					mListItems.clear();
					mAdapter.notifyDataSetChanged();
				}
				Utils.showMsg((getActivity() == null ? activity : getActivity()), "暂无更多数据~");
				// Undoes the increment made when the query was built, so the next pull asks for
				// the same page.
				pageNum--;
				setState(LOADING_COMPLETED);
				mPullRefreshListView.onRefreshComplete();
			} else {
				// LOAD_MORE appends; REFRESH, set by a pull-down or a mode change, replaces.
				if (mRefreshType == RefreshType.REFRESH) {
					mListItems.clear();
				}

				mListItems.addAll(ls);
				mAdapter.notifyDataSetChanged();
				setState(LOADING_COMPLETED);

				mPullRefreshListView.onRefreshComplete();
				
			}
			lastFindModel = findModel;
		}

		@Override
		public void onError(int code, String msg) {
			// On failure the old rows stay only if the mode has not changed, so rows from another
			// mode are not shown under the new one.
			if (lastFindModel != findModel) {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
			}
			pageNum--;
			setState(LOADING_FAILED);
			mPullRefreshListView.onRefreshComplete();
			lastFindModel = findModel;
		}
	};
	FindListener<Collect> findCollectFromNet = new FindListener<Collect>() {

		@Override
		public void onSuccess(List<Collect> ls) {
			// Collect results are unwrapped into their linked diaries and then handled the same
			// way findDiaryFromNet handles diaries.
			List<Diary> list = new ArrayList<Diary>();
			for (Collect c : ls) {
				list.add(c.getDiary());
			}
			setRelationList(list);

			if (list.size() == 0 || list.get(list.size()-1)==null) {
				// A refresh or a new mode that finds nothing leaves an empty list.
				if (lastFindModel != findModel || mRefreshType == RefreshType.REFRESH) {
					mListItems.clear();
					mAdapter.notifyDataSetChanged();
				}
				Utils.showMsg((getActivity() == null ? activity : getActivity()), "暂无更多数据~");
				pageNum--;
				setState(LOADING_COMPLETED);
				mPullRefreshListView.onRefreshComplete();
			} else {
				if (mRefreshType == RefreshType.REFRESH) {
					mListItems.clear();
				}

				mListItems.addAll(list);
				mAdapter.notifyDataSetChanged();
				setState(LOADING_COMPLETED);

				mPullRefreshListView.onRefreshComplete();
				
			}
			lastFindModel = findModel;
		}

		@Override
		public void onError(int code, String msg) {
			// Unlike the diary listener, failures here show the error message, the code and both
			// modes.
			Utils.showMsg((getActivity() == null ? activity : getActivity()), msg + " : " + code + "  lastFindModel:"
					+ lastFindModel + "  findModel:" + findModel);
			if (lastFindModel != findModel) {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
			}
			pageNum--;
			setState(LOADING_FAILED);
			mPullRefreshListView.onRefreshComplete();
			lastFindModel = findModel;
		}
	};

	Handler handler = new Handler();

	/**
	 * Called from outside to reload the current mode from page 0. Search is left alone because it
	 * needs keywords from the box.
	 */
	public void reloadCurrentPage() {
		if (findModel != FindModel.Search) {
			mPullRefreshListView.setMode(Mode.BOTH);
			mRefreshType = RefreshType.REFRESH;
			pageNum = 0;
			lastItemTime = getCurrentTime();
			// NoUpload rows are cleared at once, since the local reload runs after a delay.
			if (mAdapter.isNoUpload) {
				mListItems.clear();
				mAdapter.notifyDataSetChanged();
			}
			fetchData();
		}
	}

	/**
	 * Passes an edited diary back to the adapter; null is ignored.
	 */
	public void reLoadDiary(Diary diary) {
		if(diary != null) {
			mAdapter.reLoadDiary(diary);
		}
	}

	public void deleteDiary(Diary diary) {
		mAdapter.deleteADiary(diary);
	}

	/**
	 * Delegates collect changes to the adapter; a null bundle is ignored.
	 */
	public void dealCollect(Bundle data) { 
		if (data != null) {
			mAdapter.dealCollect(data);
		}
	}
}
