/*
 * Shows one user's profile header and a pull-to-refresh list of that user's public diaries,
 * fetched with Bmob queries. The screen starts from a "user" extra or, failing that, a "uid"
 * extra. With only the id, fetchData first runs a user query, and its success fills the header and
 * chains into the diary query. The initial load and pull-down reset paging and replace the list,
 * while pull-up appends the next page. Each diary page goes through setRelationList, which merges
 * local praise and collect records into maps shared with DiaryAdapter and inserts placeholder
 * rows; setState then switches the progress bar, list and empty tip.
 */
package com.galnonex.app.watchsnow;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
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
import com.galnonex.app.watchsnow.adapter.DiaryAdapter;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.Utils;
import com.tencent.stat.EasyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人中心
 * 
 */
public class PersonalActivity extends EasyActivity {

	private TextView back;
	private TextView title;
	private TextView sexScoreGrade;
	private TextView sign;
	private ImageView portrait;
	private View searchContainer;
	private TextView networkTips;
	
	private PullToRefreshListView mPullRefreshListView;
	private ProgressBar progressbar;
	private ListView listview;
	/**
	 * Backing list owned jointly with mAdapter: it is cleared only when a non-empty refresh page
	 * arrives, and setState reads its size to decide whether the list or the empty tip is shown.
	 */
	private List<Diary> mListItems;
	/**
	 * Filled with putAll from the local database for the signed-in user and each fetched page.
	 * Entries are never removed here, so they accumulate across pages and refreshes.
	 */
	private Map<String, LocalBean> praiseList;
	private Map<String, LocalBean> collectList;
	private DiaryAdapter mAdapter;
	/**
	 * pageNum is the next page to ask for. Each diary query uses skip = pageNum * 10 and then
	 * increments it. An empty or failed diary result decrements it again, so the same page is asked
	 * for next time.
	 */
	private int pageNum = 0;
	private int currentIndex = 0;
	public enum RefreshType{REFRESH,LOAD_MORE}
	/**
	 * Decides whether a successful diary page replaces the list (REFRESH) or is appended
	 * (LOAD_MORE).
	 */
	private RefreshType mRefreshType = RefreshType.LOAD_MORE;
	private String lastItemTime;
	protected int position;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal);
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.arrow_right, 0, R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("用户信息");
		
		uid = getIntent().getStringExtra("uid");
		// A missing or wrongly typed extra leaves user null, because the cast failure is caught;
		// the screen then depends on uid alone.
		try {
			user = (User) getIntent().getSerializableExtra("user");
		} catch (Exception e) {
			e.printStackTrace();
			user = null;
		}
		// With neither an id nor a user object there is nothing to query, so the activity closes
		// before any list setup.
		if(TextUtils.isEmpty(uid) && user == null) {
			Utils.showMsg(getApplicationContext(), "用户为空，发生未知错误!");
			finish();
			return;
		}
		findViewById(R.id.top_setting).setVisibility(View.GONE);
		findViewById(R.id.top_write).setVisibility(View.GONE);
		
		sexScoreGrade = (TextView) findViewById(R.id.my_sexy_score_grade);
		sign = (TextView) findViewById(R.id.my_sign);
		portrait = (ImageView) findViewById(R.id.my_portrait);
		searchContainer = findViewById(R.id.search_container);
		searchContainer.setVisibility(View.GONE);
		
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		networkTips = (TextView) findViewById(R.id.tips_or_action);
		networkTips.setText("该用户还没有开始写日记哦~");
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		
		// BOTH enables pull-down refresh and pull-up paging; setState narrows this to pull-down
		// only when the list is empty.
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() { /** 下拉上拉的监听**/
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) { //下拉刷新
				String label = DateUtils.formatDateTime(PersonalActivity.this,
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				mPullRefreshListView.setMode(Mode.BOTH);
				mRefreshType = RefreshType.REFRESH;
				// Restarting at page 0 makes the next successful page replace the list instead of
				// appending to it.
				pageNum = 0;
				lastItemTime = getCurrentTime();
				fetchData();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) { //上拉加载
				// pageNum is left as is, so the query continues from the page after the last one
				// fetched.
				mRefreshType = RefreshType.LOAD_MORE;
				fetchData();
			}
		});
		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		praiseList = new HashMap<String, LocalBean>();
		collectList = new HashMap<String, LocalBean>();
		listview = mPullRefreshListView.getRefreshableView(); /** 得到listview **/
		mListItems = new ArrayList<Diary>();
		mAdapter = new DiaryAdapter(this,mListItems,praiseList,collectList);
		listview.setAdapter(mAdapter);
		load();
	}
	private void load() {
		mPullRefreshListView.setMode(Mode.BOTH);
		mRefreshType = RefreshType.REFRESH;
		pageNum = 0;
		lastItemTime = getCurrentTime();
		fetchData();
		// A passed-in user fills the header at once; otherwise the header waits for the user query
		// in findUserFromNet.
		if(user != null) {
			setUserView(user);
		}
	}
	private String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System
				.currentTimeMillis()));
	}
	private void setRelationList(final List<Diary> data) { //1、检查是否赞扬过，2、检查是否收藏过。
		if (data != null) {
			final User u = User.getCurrentUser(getApplicationContext(), User.class); //当前用户
			if (u != null && data.size() > 0) {
				// The ids are collected before placeholders are inserted, so only real diaries are
				// looked up; an entry stays null when its diary has no objectId.
				String[] dids = new String[data.size()];
				for (int i = 0; i < data.size(); i++) {
					if(!TextUtils.isEmpty(data.get(i).getObjectId())){
						dids[i] = data.get(i).getObjectId();
					}
				}
				praiseList.putAll(DBDao.getInstance(
						getApplicationContext()).getPraises(u.getObjectId(), dids));
				collectList.putAll(DBDao.getInstance(getApplicationContext())
						.getCollects(u.getObjectId(), dids));
			}
			if(data.size() > 0) {//每5条插入一个占位项
				// Counting down from the end keeps lower insert positions valid. With an interval
				// of 5 and 12 diaries, placeholders go in at 12, 7 and 2, giving 15 rows, the last
				// of them a placeholder.
				for(int i=data.size();i>0;i-=FData.Number_Interval){
					Diary d = new Diary();
					d.setType(FData.InValidType);
					data.add(i, d);
				}
			}
		}
	}
	private void setUserView(final User user) {
		if(user != null) {
			if(user.getPortrait() != null) {
				// A radius of half the portrait size makes the loaded icon round.
				int radius = getApplicationContext().getResources().getDimensionPixelSize(R.dimen.setting_portrait_size)/2;
				ImgLoaderMgr.getInstance(getApplicationContext()).displayPersonIcon(getApplicationContext(), portrait, user.getPortrait().getFileUrl(), radius);
			}
			// Only the female constant picks the female icon; any other sex value shows the male
			// icon.
			sexScoreGrade.setCompoundDrawablesWithIntrinsicBounds(user.getSex() == FData.Sexy_Female?R.drawable.sex_female:R.drawable.sex_male, 0, 0, 0);
			sexScoreGrade.setText("积分:" + user.getScoreNum() + "    等级:" + user.getGrade() + "/" + user.getGradeName());
			sign.setText("签名:" + user.getSign());
			title.setText(user.getNickName());
		}
	}
	
	String uid = null;
	User user = null;
	/**
	 * The user must be known before diaries can be filtered by creator, so a missing user is
	 * fetched first and its success starts the diary query.
	 */
	public void fetchData() {
		if(user == null) {
			fetchUser();
		}else {
			fetchDiary();
		}
	}
	public void fetchUser() {
		setState(LOADING);
		BmobQuery<User> query = new BmobQuery<User>();
		query.order("-scoreNum");
		query.addWhereEqualTo("objectId", uid);
		query.setLimit(10);
		// A lookup by id holds one row at most, so a retry asks for the first page again.
		query.setSkip(0);
		// Including these pointer fields lets setUserView read the portrait file URL without a
		// second request.
		query.include("portrait,location");
		query.findObjects(this, findUserFromNet);
	}
	public void fetchDiary() {
		fetchMyDiaryData(user);
	}
	public void fetchMyDiaryData(User user) {
		setState(LOADING);
		BmobQuery<Diary> query = new BmobQuery<Diary>();

		query.order("-updatedAt");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereEqualTo("state", Diary.State_Public);
		query.addWhereEqualTo("creator", user);
		// With a page size of 10, a third pull-up runs with pageNum 2, skips 20 rows and leaves
		// pageNum at 3.
		query.setSkip((pageNum++) * FData.NUMBERS_PER_PAGE); // 跳过之前页的数据

		query.include("creator,image,voice,location");
		query.findObjects(this,findDiaryFromNet);
	}
	
	FindListener<User> findUserFromNet = new FindListener<User>() {
		
		@Override
		public void onSuccess(List<User> list) {
			if (list != null && list.size() > 0) {
				// The query matches by objectId, so the first row is taken as the user.
				user = list.get(0);
				setUserView(user);
				pageNum = 0; // 日记从第一页开始加载
				// The diary listener ends the loading state once the first page is in.
				fetchDiary();
				return;
			}
			// No user matched. user then stays null, so the next pull tries fetchUser again.
			setState(LOADING_COMPLETED);
			mPullRefreshListView.onRefreshComplete();
		}
		
		@Override
		public void onError(int error, String msg) {
			Utils.showMsg(getApplicationContext(), "查找失败~");
			setState(LOADING_FAILED);
			mPullRefreshListView.onRefreshComplete();
		}
	};
	FindListener<Diary> findDiaryFromNet = new FindListener<Diary>() {
		@Override
		public void onSuccess(List<Diary> list) {
			// This runs before the emptiness check and edits the list in place, adding placeholder
			// rows to any non-empty page.
			setRelationList(list);
			// An empty page undoes the increment made when the query was built. The empty tip
			// appears only for a refresh on a list that is still empty.
			if((list.size() == 0) || (list.get(list.size()-1) == null) ) {
				Utils.showMsg(getApplicationContext(),"暂无更多数据~");
				pageNum--;
				if(mRefreshType == RefreshType.REFRESH && mListItems.size() == 0) {
					setState(LOADING_FAILED); //没有数据时显示提示
				}else {
					setState(LOADING_COMPLETED);
				}
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			// The old items are cleared only after a non-empty page arrives, so an empty refresh
			// keeps what is already shown.
			if (mRefreshType == RefreshType.REFRESH) { // 查询数据成功后
				mListItems.clear();
			}
			mListItems.addAll(list); // 将本次查询的数据添加到listItems中
			mAdapter.notifyDataSetChanged();
			setState(LOADING_COMPLETED);
			mPullRefreshListView.onRefreshComplete();
		}
		
		@Override
		public void onError(int arg0, String arg1) {
			// A failed request gives back its page number, so the next pull-up asks for the same
			// page.
			pageNum--;
			setState(LOADING_FAILED);
			mPullRefreshListView.onRefreshComplete();
		}
	};
	
	/**
	 * These are the phase codes for setState. NORMAL falls into the default branch and changes
	 * nothing.
	 */
	private static final int LOADING  = 1; //正在加载
	private static final int LOADING_COMPLETED  = 2; //加载完成
	private static final int LOADING_FAILED  = 3; //加载失败，无数据
	private static final int NORMAL  = 4;
	public void setState(int state) {
		switch (state) {
		case LOADING:
			// The list is hidden only when it has no items, so existing rows stay visible while
			// the pull spinner runs.
			if(mListItems.size() == 0) { 
				mPullRefreshListView.setVisibility(View.GONE);
			}
			progressbar.setVisibility(View.VISIBLE);
			networkTips.setVisibility(View.GONE);
			break;
		case LOADING_FAILED:
			if(mListItems.size() == 0) { 
				mPullRefreshListView.setVisibility(View.VISIBLE);
				// Pull-up is disabled while there is no content, leaving pull-down to retry;
				// LOADING_COMPLETED restores both directions.
				mPullRefreshListView.setMode(Mode.PULL_FROM_START);
				networkTips.setVisibility(View.VISIBLE);
			}
			progressbar.setVisibility(View.GONE);
			break;
		case LOADING_COMPLETED:
			networkTips.setVisibility(View.GONE);
			progressbar.setVisibility(View.GONE);
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mPullRefreshListView.setMode(Mode.BOTH);
			break;
		default:
			break;
		}
	}
	public void onClickLeftMenu(View v) {
		finish();
	}
}
