// Stand-in for the Bmob SDK and its service: a reference to a row, for relation queries.
package cn.bmob.v3.datatype;

import java.io.Serializable;

import cn.bmob.v3.BmobObject;

public class BmobPointer implements Serializable {
	private static final long serialVersionUID = 1L;

	private final BmobObject object;

	public BmobPointer(BmobObject object) {
		this.object = object;
	}

	public BmobObject getObject() {
		return object;
	}
}
