// Stand-in for the Bmob SDK and its service: the backend's tables, passwords, relations and login, kept in this process.
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import cn.bmob.v3.datatype.BmobRelation;

public class Bmob {
	static final Map<String, List<BmobObject>> tables = new HashMap<String, List<BmobObject>>();
	static final Map<String, String> passwords = new HashMap<String, String>(); // user objectId -> password
	static final Map<String, Set<String>> relations = new HashMap<String, Set<String>>(); // table/id/field -> objectIds
	static BmobUser current;
	static boolean loaded;
	static long seq;

	/**
	 * The appKey is ignored here, while the SDK uses it to identify the application to the Bmob
	 * service.
	 */
	public static void initialize(Context context, String appKey) {
		start();
	}

	/** Empties the backend and logs out; the starting data comes back on next use. */
	public static synchronized void reset() {
		tables.clear();
		passwords.clear();
		relations.clear();
		current = null;
		loaded = false;
	}

	static synchronized void start() {
		if (!loaded) {
			loaded = true;
			load();
		}
	}

	static synchronized List<BmobObject> table(String name) {
		start();
		List<BmobObject> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<BmobObject>();
			tables.put(name, t);
		}
		return t;
	}

	/** Starting rows from bmob-data.txt: "class;field=value;..." a line. */
	private static void load() {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(Bmob.class.getResourceAsStream("bmob-data.txt"), "UTF-8"));
			for (String line; (line = r.readLine()) != null;) {
				String[] parts = line.trim().split(";");
				if (parts[0].length() == 0 || parts[0].startsWith("#"))
					continue;
				BmobObject o = (BmobObject) Class.forName(parts[0]).newInstance();
				for (int i = 1; i < parts.length; i++) {
					String[] kv = parts[i].split("=", 2);
					Field f = field(o.getClass(), kv[0].trim());
					f.set(o, f.getType() == String.class ? kv[1].trim() : num(f.getType(), Double.parseDouble(kv[1].trim())));
				}
				insert(o);
			}
			r.close();
		} catch (Exception e) {
			throw new RuntimeException("bmob-data.txt", e);
		}
	}

	static String name(Object o) {
		return o.getClass().getSimpleName();
	}

	static synchronized BmobObject find(String table, String id) {
		for (BmobObject r : table(table))
			if (r.objectId.equals(id))
				return r;
		return null;
	}

	static synchronized void insert(BmobObject o) {
		BmobObject row = (BmobObject) copy(o);
		// The objectId and createdAt are set on the caller's object before save returns. The SDK
		// fills them in only when the service answers.
		row.objectId = o.objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
		row.createdAt = o.createdAt = now();
		row.createdSeq = ++seq;
		table(name(o)).add(row);
		write(o, row);
	}

	static synchronized boolean update(BmobObject o) {
		BmobObject row = o.objectId == null ? null : find(name(o), o.objectId);
		if (row != null)
			write(o, row);
		return row != null;
	}

	static synchronized boolean delete(BmobObject o) {
		return table(name(o)).remove(find(name(o), o.objectId));
	}

	/** Writes the set fields of o onto its row: other objects become pointers, relations grow, increments add up. */
	private static void write(BmobObject o, BmobObject row) {
		try {
			BmobObject c = (BmobObject) copy(o);
			for (Field f : fields(c.getClass())) {
				Object v = f.get(c);
				if (v == null || f.getDeclaringClass() == BmobObject.class || !f.getDeclaringClass().isInstance(row))
					continue;
				if (v instanceof BmobRelation) {
					for (BmobObject m : ((BmobRelation) v).getObjects())
						relation(row, f.getName()).add(m.objectId);
					v = null;
				} else if (v instanceof BmobObject) {
					v = pointer((BmobObject) v);
				}
				f.set(row, v);
			}
			if (o.increments != null) {
				for (Map.Entry<String, Number> e : o.increments.entrySet()) {
					Field f = field(row.getClass(), e.getKey());
					Number old = (Number) f.get(row);
					f.set(row, num(f.getType(), (old == null ? 0 : old.doubleValue()) + e.getValue().doubleValue()));
				}
				o.increments = null;
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		if (row instanceof BmobUser && ((BmobUser) row).password != null) {
			passwords.put(row.objectId, ((BmobUser) row).password);
			((BmobUser) row).password = null;
		}
		row.updatedAt = o.updatedAt = now();
		row.updatedSeq = ++seq;
	}

	static Set<String> relation(BmobObject owner, String field) {
		String key = name(owner) + "/" + owner.objectId + "/" + field;
		Set<String> s = relations.get(key);
		if (s == null) {
			s = new LinkedHashSet<String>();
			relations.put(key, s);
		}
		return s;
	}

	private static BmobObject pointer(BmobObject o) {
		if (o.objectId == null)
			return null;
		try {
			BmobObject p = o.getClass().newInstance();
			p.objectId = o.objectId;
			return p;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static List<Field> fields(Class<?> c) {
		List<Field> list = new ArrayList<Field>();
		for (; c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
					f.setAccessible(true);
					list.add(f);
				}
		return list;
	}

	static Field field(Class<?> c, String name) {
		for (Field f : fields(c))
			if (f.getName().equals(name))
				return f;
		return null;
	}

	static Object get(Object o, String name) {
		try {
			Field f = field(o.getClass(), name);
			return f == null ? null : f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	static Object num(Class<?> t, double v) {
		if (t == int.class || t == Integer.class)
			return (int) v;
		if (t == long.class || t == Long.class)
			return (long) v;
		if (t == float.class || t == Float.class)
			return (float) v;
		return v;
	}

	static Object copy(Object o) {
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(b);
			out.writeObject(o);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(b.toByteArray())).readObject();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
