// Stand-in for the Bmob SDK and its service: the version check, answered from the newest AppVersion row.
package cn.bmob.v3.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.BmobUpdateListener;
import cn.bmob.v3.listener.FindListener;

public class BmobUpdateAgent {
	private static BmobUpdateListener updateListener;

	public static void setUpdateListener(BmobUpdateListener listener) {
		updateListener = listener;
	}

	public static void update(final Context context) {
		final BmobUpdateListener listener = updateListener;
		BmobQuery<AppVersion> query = new BmobQuery<AppVersion>();
		query.order("-createdAt");
		query.setLimit(1);
		query.findObjects(context, new FindListener<AppVersion>() {
			@Override
			public void onSuccess(List<AppVersion> list) {
				UpdateResponse response = null;
				if (list.size() > 0) {
					response = new UpdateResponse();
					response.version_i = list.get(0).version_i;
				}
				int installed = 0;
				try {
					installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}
				boolean newer = response != null && response.version_i > installed;
				if (listener != null)
					listener.onUpdateReturned(newer ? 0 : 1, response);
				// The dialog only tells of the new version, while Bmob's agent offers to download
				// it.
				if (newer)
					new AlertDialog.Builder(context).setTitle("发现新版本")
							.setMessage("新版本 " + response.version_i + " 已发布，请更新。")
							.setPositiveButton("确定", null).show();
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
	}
}
