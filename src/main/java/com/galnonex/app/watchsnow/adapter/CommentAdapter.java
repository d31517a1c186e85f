/*
 * Fills list rows with comments. Each row shows the commenter and the commented-on user by
 * nickname, the text, the creation time and the commenter's portrait. Tapping either name opens
 * that user's personal page through Utils.enterPersonal.
 */
package com.galnonex.app.watchsnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Comment;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.Utils;
import com.galnonex.app.watchsnow.utils.ViewHolder;

import java.util.List;

public class CommentAdapter extends BaseAdapter {

	private Context context;
	private List<Comment> data;
	
	/**
	 * Keeps the given list by reference, so the list must be non-null for getCount.
	 */
	public CommentAdapter(Context c, List<Comment> data) {
		this.context = c;
		this.data = data;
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
		// Row ids are just positions, so they change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int index, View view, ViewGroup arg2) {
		// Reuses the recycled row when one is passed in and inflates a new row only when none is.
		if(view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_comment, null);
		}
		
		TextView commenter = ViewHolder.get(view, R.id.co_comment_person_name);
		TextView beComment = ViewHolder.get(view, R.id.co_comment_to_person_name);
		TextView content = ViewHolder.get(view, R.id.co_comment_content);
		TextView time = ViewHolder.get(view, R.id.co_comment_time);
		ImageView portrait = ViewHolder.get(view, R.id.co_person_icon);
		
		final Comment c = data.get(index);
		commenter.setText(c.getCommenter().getNickName());
		beComment.setText(c.getBeComment().getNickName());
		content.setText(c.getContent());
		time.setText(c.getCreatedAt());
		// A commenter without a portrait passes a null URL to the image loader.
		String p = null;
		if(c.getCommenter().getPortrait() != null)
			p = c.getCommenter().getPortrait().getFileUrl();
		ImgLoaderMgr.getInstance(context).displayPersonIcon(context, portrait, p, 10);
		commenter.setClickable(true);
		// Listeners are set again on every call so a recycled row opens the users of its current
		// comment, not the previous one.
		commenter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.enterPersonal(context, c.getCommenter());
			}
		});
		beComment.setClickable(true);
		beComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.enterPersonal(context, c.getBeComment());
			}
		});
		
		return view;
	}

}
