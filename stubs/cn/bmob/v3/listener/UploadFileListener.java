// Stand-in for the Bmob SDK and its service: the result of a file upload, delivered on the main thread.
package cn.bmob.v3.listener;

public abstract class UploadFileListener {
	public abstract void onSuccess();

	public void onProgress(Integer percent) {
	}

	public abstract void onFailure(int code, String msg);
}
