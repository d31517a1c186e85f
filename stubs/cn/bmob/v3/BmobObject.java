// Stand-in for the Bmob SDK and its service: a row of a backend table (the table is the class's simple name).
package cn.bmob.v3;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import cn.bmob.v3.listener.DeleteListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

public class BmobObject implements Serializable {
	private static final long serialVersionUID = 1L;

	String objectId;
	String createdAt;
	String updatedAt;
	transient Map<String, Number> increments;
	transient long createdSeq, updatedSeq;

	public String getObjectId() {
		return objectId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public void save(Context context) {
		Bmob.insert(this);
	}

	/**
	 * Only onSuccess is ever posted here, on the main looper, after the row is already stored. The
	 * SDK can report a failed save through onFailure.
	 */
	public void save(Context context, final SaveListener listener) {
		Bmob.insert(this);
		Bmob.post(new Runnable() {
			public void run() {
				listener.onSuccess();
			}
		});
	}

	public void update(Context context) {
		Bmob.update(this);
	}

	public void update(Context context, final UpdateListener listener) {
		final boolean ok = Bmob.update(this);
		Bmob.post(new Runnable() {
			public void run() {
				if (ok)
					listener.onSuccess();
				else
					listener.onFailure(101, "object not found for " + objectId);
			}
		});
	}

	public void increment(String key, Number amount) {
		if (increments == null)
			increments = new HashMap<String, Number>();
		Number old = increments.get(key);
		increments.put(key, old == null ? amount.doubleValue() : old.doubleValue() + amount.doubleValue());
	}

	public void delete(Context context, final DeleteListener listener) {
		final boolean ok = Bmob.delete(this);
		Bmob.post(new Runnable() {
			public void run() {
				if (ok)
					listener.onSuccess();
				else
					listener.onFailure(101, "object not found for " + objectId);
			}
		});
	}
}
