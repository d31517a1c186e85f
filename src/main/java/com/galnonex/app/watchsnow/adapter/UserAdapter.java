package com.galnonex.app.watchsnow.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.ViewHolder;

import java.util.List;

/**
 * Leaderboard rows: portrait, nickname with the sex icon, points, grade with its name, sign.
 */
public class UserAdapter extends BaseAdapter {

	private Context context;
	private List<User> data;

	public UserAdapter(Context c, List<User> data) {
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
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_user, parent, false);
		}
		ImageView portrait = ViewHolder.get(view, R.id.u_portrait);
		TextView nickname = ViewHolder.get(view, R.id.u_nickname);
		TextView score = ViewHolder.get(view, R.id.u_score);
		TextView grade = ViewHolder.get(view, R.id.u_grade);
		TextView sign = ViewHolder.get(view, R.id.u_sign);

		User u = data.get(position);
		String p = u.getPortrait() == null ? null : u.getPortrait().getFileUrl();
		ImgLoaderMgr.getInstance(context).displayPersonIcon(context, portrait, p, 10);
		nickname.setText(u.getNickName());
		nickname.setCompoundDrawablesWithIntrinsicBounds(
				u.getSex() == FData.Sexy_Female ? R.drawable.sex_female : R.drawable.sex_male, 0, 0, 0);
		score.setText("积分:" + u.getScoreNum());
		grade.setText("等级:" + u.getGrade() + "/" + u.getGradeName());
		sign.setText("签名:" + u.getSign());
		return view;
	}
}
