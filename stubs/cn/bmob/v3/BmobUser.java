// Stand-in for the Bmob SDK and its service: the backend's users (sign-up, login, current user, password reset).
package cn.bmob.v3;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.SaveListener;

public class BmobUser extends BmobObject {
	private static final long serialVersionUID = 1L;

	private String username;
	String password;
	private String email;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void signUp(Context context, final SaveListener listener) {
		boolean taken;
		synchronized (Bmob.class) {
			taken = named(Bmob.table(Bmob.name(this)), username) != null;
			if (!taken) {
				Bmob.insert(this);
				Bmob.current = (BmobUser) Bmob.find(Bmob.name(this), getObjectId());
			}
		}
		result(listener, 202, taken ? "username '" + username + "' already taken." : null);
	}

	public void login(Context context, SaveListener listener) {
		boolean ok;
		synchronized (Bmob.class) {
			BmobUser row = named(Bmob.table(Bmob.name(this)), username);
			ok = row != null && password != null && password.equals(Bmob.passwords.get(row.getObjectId()));
			if (ok)
				Bmob.current = row;
		}
		result(listener, 101, ok ? null : "username or password incorrect.");
	}

	private static BmobUser named(List<BmobObject> table, String username) {
		for (BmobObject r : table)
			if (TextUtils.equals(((BmobUser) r).username, username))
				return (BmobUser) r;
		return null;
	}

	private static void result(final SaveListener listener, final int code, final String error) {
		Bmob.post(new Runnable() {
			public void run() {
				if (error == null)
					listener.onSuccess();
				else
					listener.onFailure(code, error);
			}
		});
	}

	public static BmobUser getCurrentUser(Context context) {
		synchronized (Bmob.class) {
			return Bmob.current == null ? null : (BmobUser) Bmob.copy(Bmob.current);
		}
	}

	public static <T> T getCurrentUser(Context context, Class<T> cls) {
		return cls.cast(getCurrentUser(context));
	}

	public static void logOut(Context context) {
		Bmob.current = null;
	}

	/**
	 * This only checks that some user row holds this email and sends no mail, while Bmob's service
	 * emails a reset link to that address.
	 */
	public static void resetPassword(Context context, final String email, final ResetPasswordListener listener) {
		boolean found = false;
		synchronized (Bmob.class) {
			Bmob.start();
			for (List<BmobObject> t : Bmob.tables.values())
				for (BmobObject r : t)
					found |= r instanceof BmobUser && email.equals(((BmobUser) r).email);
		}
		final boolean ok = found;
		Bmob.post(new Runnable() {
			public void run() {
				if (ok)
					listener.onSuccess();
				else
					listener.onFailure(205, "no user found with email '" + email + "'.");
			}
		});
	}
}
