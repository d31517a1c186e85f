package com.galnonex.app.watchsnow.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.MyDialog;
import com.galnonex.app.watchsnow.CommentActivity;
import com.galnonex.app.watchsnow.EditDiaryActivity;
import com.galnonex.app.watchsnow.LoginActivity;
import com.galnonex.app.watchsnow.MainActivity;
import com.galnonex.app.watchsnow.db.DB;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Collect;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.FogUtils;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.Utils;
import com.galnonex.app.watchsnow.utils.ViewHolder;
import com.wandoujia.ads.sdk.Ads;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Diary rows with their actions. The praise and collect maps are keyed "diaryId_userId" and hold
 * DB.YES for a praised or collected diary. A draft (no objectId) shows its local photo, voice and
 * time, and offers only delete. A row built without a parent (a list header, or a screen's own
 * layout) is redrawn in place after an action, since no list redraws it.
 */
public class DiaryAdapter extends BaseAdapter {

	public boolean showIsPublic;
	public boolean isCollect;
	public boolean isNoUpload;
	public boolean isNearby;
	/** Runs after a diary was deleted. */
	public Runnable deleteTask;

	private Context context;
	private List<Diary> data;
	private Map<String, LocalBean> praises;
	private Map<String, LocalBean> collects;
	private MediaPlayer player;
	private Diary playing;

	public DiaryAdapter(Context context, List<Diary> data, Map<String, LocalBean> praises,
			Map<String, LocalBean> collects) {
		this.context = context;
		this.data = data;
		this.praises = praises;
		this.collects = collects;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return data.get(position).getType() == FData.InValidType ? 1 : 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Diary d = data.get(position);
		if (d.getType() == FData.InValidType) {
			// An ad slot: its banner is placed once, when the slot's view is made.
			if (view == null) {
				view = new FrameLayout(context);
				String[] ids = { FData.w_banner_list_1, FData.w_banner_list_2, FData.w_banner_list_3 };
				Ads.showBannerAd((Activity) context, (ViewGroup) view,
						ids[position / (FData.Number_Interval + 1) % ids.length]);
			}
			return view;
		}
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_diary, parent, false);
		}
		bind(view, d, parent == null);
		return view;
	}

	private void bind(final View row, final Diary d, final boolean alone) {
		User me = User.getCurrentUser(context, User.class);
		final User creator = d.getCreator();
		final boolean draft = TextUtils.isEmpty(d.getObjectId());

		ImageView portrait = ViewHolder.get(row, R.id.d_portrait);
		TextView nickname = ViewHolder.get(row, R.id.d_nickname);
		TextView time = ViewHolder.get(row, R.id.d_time);
		TextView content = ViewHolder.get(row, R.id.d_content);
		ImageView image = ViewHolder.get(row, R.id.d_image);
		TextView voice = ViewHolder.get(row, R.id.d_voice);
		TextView address = ViewHolder.get(row, R.id.d_address);
		ImageView isPublic = ViewHolder.get(row, R.id.d_public);
		TextView praise = ViewHolder.get(row, R.id.d_praise);
		TextView comment = ViewHolder.get(row, R.id.d_comment);
		TextView collect = ViewHolder.get(row, R.id.d_collect);
		TextView edit = ViewHolder.get(row, R.id.d_edit);
		TextView delete = ViewHolder.get(row, R.id.d_delete);

		String p = creator.getPortrait() == null ? null : creator.getPortrait().getFileUrl();
		ImgLoaderMgr.getInstance(context).displayPersonIcon(context, portrait, p, 10);
		nickname.setText(creator.getNickName());
		OnClickListener toAuthor = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.enterPersonal(context, creator);
			}
		};
		portrait.setOnClickListener(toAuthor);
		nickname.setOnClickListener(toAuthor);

		time.setText(draft ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(d
				.getClientTime())) : d.getCreatedAt());
		content.setText(d.getContent());

		String img = draft ? (TextUtils.isEmpty(d.getImglocalUri()) ? null : "file://"
				+ d.getImglocalUri()) : (d.getImage() == null ? null : d.getImage().getFileUrl());
		image.setVisibility(img == null ? View.GONE : View.VISIBLE);
		if (img != null) {
			ImgLoaderMgr.getInstance(context).display(context, image, img, 0, 0,
					ImgLoaderMgr.TYPE_SCALE);
		}

		final String sound = draft ? d.getVoiceUri() : (d.getVoice() == null ? null : d
				.getVoice().getFileUrl());
		voice.setVisibility(TextUtils.isEmpty(sound) ? View.GONE : View.VISIBLE);
		voice.setText("语音 " + d.getVoiceLength() + "''");
		voice.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				play(d, draft ? Uri.fromFile(new File(sound)) : Uri.parse(sound));
			}
		});

		FogUtils.setFogList(d.getAddress(), address);

		isPublic.setVisibility(showIsPublic ? View.VISIBLE : View.GONE);
		isPublic.setImageResource(d.getState() == Diary.State_Private ? R.drawable.diary_private
				: R.drawable.diary_public);

		String key = me == null ? null : d.getObjectId() + "_" + me.getObjectId();
		praise.setText((isYes(praises, key) ? "已赞 " : "赞 ") + d.getPraiseNum());
		comment.setText("评论 " + d.getCommentNum());
		collect.setText(isYes(collects, key) ? "已收藏" : "收藏");
		praise.setVisibility(draft ? View.GONE : View.VISIBLE);
		comment.setVisibility(draft ? View.GONE : View.VISIBLE);
		collect.setVisibility(draft ? View.GONE : View.VISIBLE);
		praise.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				praise(d, row, alone);
			}
		});
		collect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				collect(d, row, alone);
			}
		});
		comment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (loginUser() != null) {
					open(CommentActivity.class, d, MainActivity.Request_Delete);
				}
			}
		});

		boolean mine = me != null && me.getObjectId().equals(creator.getObjectId());
		delete.setVisibility(mine ? View.VISIBLE : View.GONE);
		edit.setVisibility(mine && !draft ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				askDelete(d, draft);
			}
		});
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				open(EditDiaryActivity.class, d, MainActivity.Request_Edit);
			}
		});
	}

	private static boolean isYes(Map<String, LocalBean> map, String key) {
		LocalBean b = map.get(key);
		return b != null && b.state == DB.YES;
	}

	private void redraw(View row, Diary d, boolean alone) {
		if (alone) {
			bind(row, d, true);
		}
		notifyDataSetChanged();
	}

	/**
	 * The logged-in user; with nobody logged in, opens the login screen and gives null.
	 */
	private User loginUser() {
		User me = User.getCurrentUser(context, User.class);
		if (me == null) {
			context.startActivity(new Intent(context, LoginActivity.class));
		}
		return me;
	}

	private void open(Class<?> screen, Diary d, int requestCode) {
		Intent intent = new Intent(context, screen);
		intent.putExtra("diary", d);
		if (context instanceof Activity) {
			((Activity) context).startActivityForResult(intent, requestCode);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/**
	 * A tap on the diary that is playing stops it; any other tap plays that diary's voice.
	 */
	private void play(Diary d, Uri uri) {
		boolean same = d == playing;
		stop();
		if (same) {
			return;
		}
		player = MediaPlayer.create(context, uri);
		if (player == null) {
			Utils.showMsg(context, "语音播放失败了~");
			return;
		}
		playing = d;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				stop();
			}
		});
		player.start();
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		playing = null;
	}

	private void praise(final Diary d, final View row, final boolean alone) {
		final User me = loginUser();
		if (me == null) {
			return;
		}
		final String key = d.getObjectId() + "_" + me.getObjectId();
		if (isYes(praises, key)) {
			Utils.showMsg(context, "已经赞过了哦~");
			return;
		}
		d.increment("praiseNum", 1);
		d.update(context, new UpdateListener() {
			@Override
			public void onSuccess() {
				d.setPraiseNum(d.getPraiseNum() + 1);
				LocalBean b = new LocalBean();
				b.did = d.getObjectId();
				b.uid = me.getObjectId();
				b.state = DB.YES;
				b.id = DBDao.getInstance(context).updatePraise(b);
				praises.put(key, b);
				redraw(row, d, alone);
				ScoreMgr.addScore(context.getApplicationContext(), FData.Score_Praise, "点赞得积分",
						"点赞成功，奖励" + FData.Score_Praise + "积分!");
			}

			@Override
			public void onFailure(int code, String msg) {
				Utils.showMsg(context, "点赞失败了~");
			}
		});
	}

	private void collect(final Diary d, final View row, final boolean alone) {
		final User me = loginUser();
		if (me == null) {
			return;
		}
		if (!isYes(collects, d.getObjectId() + "_" + me.getObjectId())) {
			Collect c = new Collect();
			c.setUid(me.getObjectId());
			c.setDiary(d);
			c.save(context, new SaveListener() {
				@Override
				public void onSuccess() {
					collected(d, DB.YES, row, alone);
				}

				@Override
				public void onFailure(int code, String msg) {
					Utils.showMsg(context, "收藏失败了~");
				}
			});
			return;
		}
		BmobQuery<Collect> query = new BmobQuery<Collect>();
		query.addWhereEqualTo("uid", me.getObjectId());
		query.addWhereEqualTo("diary", d);
		query.findObjects(context, new FindListener<Collect>() {
			@Override
			public void onSuccess(List<Collect> list) {
				if (list.size() == 0) {
					collected(d, DB.NO, row, alone);
				}
				for (Collect c : list) {
					c.delete(context, new DeleteListener() {
						@Override
						public void onSuccess() {
							collected(d, DB.NO, row, alone);
						}

						@Override
						public void onFailure(int code, String msg) {
							Utils.showMsg(context, "取消收藏失败了~");
						}
					});
				}
			}

			@Override
			public void onError(int code, String msg) {
				Utils.showMsg(context, "取消收藏失败了~");
			}
		});
	}

	/**
	 * Records the collect state locally, applies it here and tells the other screens.
	 */
	private void collected(Diary d, int state, View row, boolean alone) {
		LocalBean b = new LocalBean();
		b.did = d.getObjectId();
		b.uid = User.getCurrentUser(context, User.class).getObjectId();
		b.state = state;
		DBDao.getInstance(context).updateCollect(b);
		Bundle bundle = new Bundle();
		bundle.putString("did", b.did);
		bundle.putInt("state", state);
		dealCollect(bundle);
		if (alone) {
			bind(row, d, true);
		}
		Intent intent = new Intent(FData.Action_Update_Collect_Num);
		intent.putExtra("data", bundle);
		context.sendBroadcast(intent);
		Utils.showMsg(context, state == DB.YES ? "收藏成功~" : "已取消收藏~");
	}

	/**
	 * Applies a collect change ("did", "state") made here or on another screen. In collect mode an
	 * uncollected diary leaves the list.
	 */
	public void dealCollect(Bundle bundle) {
		String did = bundle.getString("did");
		LocalBean b = new LocalBean();
		b.did = did;
		b.uid = User.getCurrentUser(context, User.class).getObjectId();
		b.state = bundle.getInt("state");
		collects.put(did + "_" + b.uid, b);
		if (isCollect && b.state != DB.YES) {
			Iterator<Diary> it = data.iterator();
			while (it.hasNext()) {
				if (did.equals(it.next().getObjectId())) {
					it.remove();
				}
			}
		}
		notifyDataSetChanged();
	}

	private void askDelete(final Diary d, final boolean draft) {
		final MyDialog[] dialog = new MyDialog[1];
		dialog[0] = new MyDialog((Activity) context, "确定删除这篇雾霾游记吗?", "删除", "取消")
				.setLeftAction(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog[0].dismiss();
						if (draft) {
							DBDao.getInstance(context).delete(d, context);
							deleted(d);
							return;
						}
						d.setState(Diary.State_Delete);
						d.update(context, new UpdateListener() {
							@Override
							public void onSuccess() {
								deleted(d);
							}

							@Override
							public void onFailure(int code, String msg) {
								Utils.showMsg(context, "删除失败了~");
							}
						});
					}
				}).setRightAction(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog[0].dismiss();
					}
				});
	}

	private void deleted(Diary d) {
		deleteADiary(d);
		Utils.sendBroadcast(context, FData.Action_Update_Diary_Num);
		Utils.showMsg(context, "删除成功~");
		if (deleteTask != null) {
			deleteTask.run();
		}
	}

	private int indexOf(Diary d) {
		for (int i = 0; i < data.size(); i++) {
			Diary o = data.get(i);
			if (o.getType() == FData.InValidType) {
				continue;
			}
			if (TextUtils.isEmpty(d.getObjectId()) ? TextUtils.isEmpty(o.getObjectId())
					&& d.getLocalId() > 0 && o.getLocalId() == d.getLocalId() : d.getObjectId()
					.equals(o.getObjectId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Replaces the row of the same diary (by objectId; a draft by its local id) and redraws. A
	 * diary the list doesn't hold goes in at the top when it belongs here: an uploaded one in my
	 * diaries, a draft in the drafts list.
	 */
	public void reLoadDiary(Diary diary) {
		int i = indexOf(diary);
		if (i >= 0) {
			data.set(i, diary);
		} else if (showIsPublic && isNoUpload == TextUtils.isEmpty(diary.getObjectId())) {
			data.add(0, diary);
		}
		notifyDataSetChanged();
	}

	public void deleteADiary(Diary diary) {
		int i = indexOf(diary);
		if (i >= 0) {
			data.remove(i);
			notifyDataSetChanged();
		}
	}
}
