// Stand-in for the Bmob SDK and its service: objects to add to a many-to-many relation of a row on its next update.
package cn.bmob.v3.datatype;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobObject;

/**
 * This stub can only add objects; Bmob's BmobRelation can also remove them.
 */
public class BmobRelation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final List<BmobObject> objects = new ArrayList<BmobObject>();

	public void add(BmobObject object) {
		objects.add(object);
	}

	public List<BmobObject> getObjects() {
		return objects;
	}
}
