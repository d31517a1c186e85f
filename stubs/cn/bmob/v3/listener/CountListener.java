// Stand-in for the Bmob SDK and its service: the number of rows a query matched, delivered on the main thread.
package cn.bmob.v3.listener;

public abstract class CountListener {
	public abstract void onSuccess(int count);

	public abstract void onFailure(int code, String msg);
}
