// Stand-in for the Bmob SDK and its service: a row of the backend's AppVersion table, read by the version check.
package cn.bmob.v3.update;

import cn.bmob.v3.BmobObject;

public class AppVersion extends BmobObject {
	private static final long serialVersionUID = 1L;

	public int version_i;
}
