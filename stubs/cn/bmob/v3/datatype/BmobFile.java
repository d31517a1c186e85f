// Stand-in for the Bmob SDK and its service: a file kept in the backend's file store (a folder under the app's files dir).
package cn.bmob.v3.datatype;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.UUID;

import cn.bmob.v3.listener.UploadFileListener;

public class BmobFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private File file;
	private String url;

	public BmobFile(File file) {
		this.file = file;
	}

	public void upload(Context context, final UploadFileListener listener) {
		String error = null;
		try {
			File dir = new File(context.getFilesDir(), "bmobfiles");
			dir.mkdirs();
			String name = file.getName();
			File stored = new File(dir, UUID.randomUUID().toString().replace("-", "") + name.substring(Math.max(0, name.lastIndexOf('.'))));
			Files.copy(file.toPath(), stored.toPath());
			url = "file://" + stored.getAbsolutePath();
		} catch (IOException e) {
			error = "upload failed: " + e;
		}
		final String err = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (err != null) {
					listener.onFailure(-1, err);
				} else {
					// Progress is reported once, at 100, just before success, whereas a Bmob
					// upload reports it in steps as the bytes go out.
					listener.onProgress(100);
					listener.onSuccess();
				}
			}
		});
	}

	public String getFileUrl() {
		return url;
	}

	public void delete(Context context) {
		if (url != null)
			new File(url.substring("file://".length())).delete();
	}
}
