// Stand-in for the Bmob SDK and its service: receives the answer of the version check.
package cn.bmob.v3.listener;

import cn.bmob.v3.update.UpdateResponse;

public interface BmobUpdateListener {
	void onUpdateReturned(int status, UpdateResponse response);
}
