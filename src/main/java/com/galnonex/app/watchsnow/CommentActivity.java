/*
 * Shows one diary, passed in the launching intent, as the header of a list, with its comments
 * below, and lets the current user post a comment or a reply. Opening the screen and pulling down
 * both reset to page 0 in REFRESH mode. Pulling up continues in LOAD_MORE mode. Both go through
 * fetchData to fetchComments, and findCommentFromNet clears or appends to mListItems when results
 * arrive. Posting saves a Comment first, then links it to the diary and bumps the diary's count.
 * Only when both succeed is it put at the top of the list. beComment holds the reply target, which
 * taps on the header or on a comment row change.
 */
package com.galnonex.app.watchsnow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.adapter.CommentAdapter;
import com.galnonex.app.watchsnow.adapter.DiaryAdapter;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Comment;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.Utils;
import com.tencent.stat.EasyActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentActivity extends EasyActivity {
	/**
	 * Chosen before every fetchData call: on a non-empty result REFRESH replaces the list contents
	 * and LOAD_MORE appends to them.
	 */
	public enum RefreshType {
		REFRESH, LOAD_MORE
	}

	/**
	 * State codes handed to setState; NORMAL and unknown values change nothing.
	 */
	private static final int LOADING = 1;
	private static final int LOADING_COMPLETED = 2;
	private static final int LOADING_FAILED = 3;
	private static final int NORMAL = 4;
	private TextView back;
	private TextView title;
	private Diary diary;
	private User commenter;
	/**
	 * User the next posted comment is addressed to; it starts as the diary's creator and list taps
	 * change it.
	 */
	private User beComment;
	private PullToRefreshListView mPullRefreshListView;
	private RefreshType mRefreshType = RefreshType.LOAD_MORE;
	private ListView listview;
	private CommentAdapter mAdapter;
	private String lastItemTime;
	private int currentIndex;
	private List<Comment> mListItems;
	/**
	 * Index of the next page to request; fetchComments post-increments it and both callbacks roll
	 * it back when nothing new is added.
	 */
	private int pageNum;
	// Comments posted here since the first page was asked for: each moves the server's pages on.
	private int posted;
	private View searchContainer;
	private View commentAction;
	private EditText commentInput;
	private TextView networkTips;
	private ProgressBar progressbar;
	private Map<String, LocalBean> praiseList;
	private Map<String, LocalBean> collectList;
	/**
	 * -1 after a tap on the header, otherwise the mListItems index of the comment being replied
	 * to.
	 */
	protected int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		diary = (Diary) getIntent().getSerializableExtra("diary");
		// Without a diary nothing below can work, so the screen closes before any view is wired
		// up, and the return stops the rest of onCreate.
		if (diary == null) {
			Utils.showMsg(this, "发生未知错误~");
			this.finish();
			return;
		}
		commenter = User.getCurrentUser(this, User.class);
		beComment = diary.getCreator();
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0,
				R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("评论");
		findViewById(R.id.top_setting).setVisibility(View.GONE);
		findViewById(R.id.top_write).setVisibility(View.GONE);
		praiseList = new HashMap<String, LocalBean>();
		collectList = new HashMap<String, LocalBean>();
		searchContainer = findViewById(R.id.search_container);
		commentAction = findViewById(R.id.comment_action);
		commentInput = (EditText) findViewById(R.id.comment_input);
		searchContainer.setVisibility(View.GONE);
		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		networkTips = (TextView) findViewById(R.id.tips_or_action);
		progressbar = (ProgressBar) findViewById(R.id.progressBar);
		// 设置PullRefreshListView支持的模式
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Label in the pull header showing when the list was last refreshed, built
						// from the current time in abbreviated date-and-time form.
						String label = DateUtils.formatDateTime(
								CommentActivity.this,
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
						mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
						// Same reset as load(): back to the newest page, and the result will
						// replace the list.
						mRefreshType = RefreshType.REFRESH;
						pageNum = 0;
						lastItemTime = getCurrentTime();
						fetchData();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// pageNum is not touched here because fetchComments already advanced it
						// after the previous page.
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
		mListItems = new ArrayList<Comment>();
		mAdapter = new CommentAdapter(this, mListItems);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Header rows (the diary view) sit before the comments; tapping one points the
				// reply back at the diary's creator.
				if (pos < listview.getHeaderViewsCount()) {
					commentInput.setHint("回复:" + diary.getCreator().getNickName());
					commentInput.requestFocus();
					showSoftInput();
					beComment = diary.getCreator();
					position = -1;
					return;
				}

				// Maps a list position to an mListItems index by dropping header rows; with one
				// header, tapping position 1 selects comment 0.
				position = pos - listview.getHeaderViewsCount();
				Comment bean = mListItems.get(position);
				commentInput.setHint("回复  " + bean.getCommenter().getNickName() + " :");
				commentInput.requestFocus();
				showSoftInput();
				beComment = bean.getCommenter();
			}
		});
		// The diary is drawn by DiaryAdapter as a one-item list so the header looks like a diary
		// row; the praise and collect maps are filled first so that row can show the user's local
		// state.
		List<Diary> diaryList = new ArrayList<Diary>();
		diaryList.add(diary);
		setRelationList(diaryList);
		DiaryAdapter adapter = new DiaryAdapter(this, diaryList, praiseList, collectList);
		// Run when the diary is deleted from the header: hands the diary back to the caller with
		// RESULT_OK and closes this screen.
		adapter.deleteTask = new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("diary", diary);
				setResult(Activity.RESULT_OK, intent);
				CommentActivity.this.finish();
			}
		};
		View header = adapter.getView(0, null, null);
		listview.addHeaderView(header);
		commentAction.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final String content = commentInput.getText().toString();
				// TextUtils.isEmpty only rejects null or zero length, so text made only of spaces
				// is still posted.
				if (TextUtils.isEmpty(content)) {
					Utils.showMsg(getApplication(), "评论不能为空哦~");
				} else {
					// Disabled so a second tap cannot start another save while this one is
					// pending; each save outcome enables it again.
					commentAction.setEnabled(false);
					hideSoftInput();
					final Comment comment = new Comment();
					comment.setBeComment(beComment);
					comment.setCommenter(commenter);
					comment.setContent(content);
					comment.save(getApplication(), new SaveListener() {
						@Override
						public void onSuccess() {
							commentAction.setEnabled(true);
							// The new comment is added to the diary's relationComment relation,
							// the same relation fetchComments queries, and the count is
							// incremented on the server in the same update.
							BmobRelation relation = new BmobRelation();
							relation.add(comment);
							diary.setRelationComment(relation);
							diary.increment("commentNum", 1);
							diary.update(getApplication(),new UpdateListener(){
								@Override
								public void onSuccess() {
									// Inserted at index 0 because the query sorts newest first, so
									// the fresh comment sits where a refresh would put it.
									mListItems.add(0, comment);
									posted++;
									mAdapter.notifyDataSetChanged();
									commentInput.setText("");
									// Keeps the local diary's count in step with the server-side
									// increment above, so the header shows the new number.
									diary.setCommentNum(diary.getCommentNum()+1);
									mAdapter.notifyDataSetChanged();
									ScoreMgr.addScore(getApplicationContext(), FData.Score_Comment, "评论得积分", "评论成功，奖励3积分!");
								}
								@Override
								public void onFailure(int arg0, String arg1) {
									Utils.showMsg(getApplication(),
											"I'am Sorry,评论失败了~");
									commentAction.setEnabled(true);
								}
							});
						}

						@Override
						public void onFailure(int arg0, String arg1) {
							Utils.showMsg(getApplication(), "I'am Sorry,评论失败了~");
							commentAction.setEnabled(true);
						}
					});
				}
			}
		});
		load();
	}

	/**
	 * Looks up the current user's praise and collect records for the given diaries in the local
	 * database and merges them into praiseList and collectList. It does nothing when no user is
	 * signed in or the list is empty.
	 */
	private void setRelationList(List<Diary> data) {
		User user = User.getCurrentUser(this, User.class);
		if (user != null && data.size() > 0) {
			String[] dids = new String[data.size()];
			for (int i = 0; i < data.size(); i++) {
				dids[i] = data.get(i).getObjectId();
			}
			praiseList
					.putAll(DBDao.getInstance(this).getPraises(user.getObjectId(), dids));
			collectList.putAll(DBDao.getInstance(this).getCollects(user.getObjectId(), dids));
		}
	}

	/**
	 * Initial load from onCreate: the same reset as pull-down, without updating the header label.
	 */
	private void load() {
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mRefreshType = RefreshType.REFRESH;
		pageNum = 0;
		lastItemTime = getCurrentTime();
		fetchData();
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentAction.getWindowToken(), 0);
	}

	private void showSoftInput() {

		InputMethodManager imm = (InputMethodManager) commentAction.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard for the focused input, and leaves it shown if it already is.
		imm.showSoftInput(commentInput, 0);

	}

	@SuppressLint("SimpleDateFormat")
	private String getCurrentTime() {
		// Formats the current moment as local time in the pattern given, e.g. 2000-01-02 03:04:05.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
	}

	public void fetchData() {
		fetchComments();
	}

	/**
	 * 网络加载数据
	 */
	public void fetchComments() {
		setState(LOADING);
		BmobQuery<Comment> query = new BmobQuery<Comment>();
		// Newest first, so page 0 holds the latest NUMBERS_PER_PAGE comments.
		query.order("-createdAt");
		query.setLimit(FData.NUMBERS_PER_PAGE);
		query.addWhereRelatedTo("relationComment", new BmobPointer(diary));
		// The skip uses the current page before the increment: page 0 skips 0 and page 2 skips 20,
		// plus the comments posted since page 0. The callbacks undo the increment on an empty
		// result or an error, so the next pull asks for the same page.
		if (pageNum == 0)
			posted = 0;
		query.setSkip(pageNum++ * FData.NUMBERS_PER_PAGE + posted);
		// Fetches the commenter and addressee users and their portraits in the same query, so the
		// adapter and the reply hint can read nicknames without further requests.
		query.include("commenter,beComment,commenter.portrait,beComment.portrait");
		query.findObjects(this, findCommentFromNet);
	}

	/**
	 * Maps a loading state to view visibility. While loading, the list is hidden only when it is
	 * empty, so items already shown stay visible during load-more. A failure with nothing loaded
	 * shows the tips view and allows only pull-down, since there is no page to continue.
	 */
	public void setState(int state) {
		switch (state) {
		case LOADING:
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
			if (mListItems.size() == 0) {
				mPullRefreshListView.setVisibility(View.VISIBLE);
				mPullRefreshListView.setMode(Mode.PULL_FROM_START);
				networkTips.setVisibility(View.VISIBLE);
			}
			progressbar.setVisibility(View.GONE);
			break;
		case NORMAL:
			break;
		default:
			break;
		}
	}

	FindListener<Comment> findCommentFromNet = new FindListener<Comment>() {
		@Override
		public void onSuccess(List<Comment> data) {
			// An empty page, or a null last element, is treated as the end. pageNum is rolled
			// back, e.g. from 3 to 2 after asking for page 2, so the next pull-up asks for the
			// same page. The list is left as it was, even on REFRESH.
			if (data.size() == 0 || data.get(data.size() - 1) == null) {
				Utils.showMsg(CommentActivity.this, "暂无更多数据~");
				pageNum = pageNum - 1;
				setState(LOADING_COMPLETED);
				mPullRefreshListView.onRefreshComplete();
				return;
			}
			// Cleared only once results arrive, so the old comments stay on screen while a refresh
			// is loading.
			if (mRefreshType == RefreshType.REFRESH)
				mListItems.clear();
			mListItems.addAll(data);
			mAdapter.notifyDataSetChanged();
			setState(LOADING_COMPLETED);
			mPullRefreshListView.onRefreshComplete();
		}

		@Override
		public void onError(int arg0, String arg1) {
			// Rolls back the increment from fetchComments so a retry requests the same page.
			pageNum = pageNum - 1;
			setState(LOADING_FAILED);
			mPullRefreshListView.onRefreshComplete();
		}
	};

	/**
	 * Closes the screen without setting a result.
	 */
	public void onClickLeftMenu(View v) {
		finish();
	}
}
