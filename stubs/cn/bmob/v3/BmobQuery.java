// Stand-in for the Bmob SDK and its service: queries that filter, sort and page the rows of a backend table.
package cn.bmob.v3;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.listener.CountListener;
import cn.bmob.v3.listener.FindListener;

public class BmobQuery<T> {
	public enum CachePolicy {
		CACHE_ELSE_NETWORK
	}

	private final List<Object[]> where = new ArrayList<Object[]>(); // {kind, field, value, extra}
	private List<BmobQuery<T>> or;
	private String order, include;
	private int limit = -1, skip;

	private BmobQuery<T> add(String kind, String field, Object value, Object extra) {
		where.add(new Object[] { kind, field, value, extra });
		return this;
	}

	public BmobQuery<T> addWhereEqualTo(String field, Object value) {
		return add("eq", field, value, null);
	}

	public BmobQuery<T> addWhereNotEqualTo(String field, Object value) {
		return add("ne", field, value, null);
	}

	public BmobQuery<T> addWhereContains(String field, String value) {
		return add("contains", field, value, null);
	}

	public BmobQuery<T> addWhereWithinKilometers(String field, BmobGeoPoint point, double km) {
		return add("near", field, point, km);
	}

	public BmobQuery<T> addWhereMatchesQuery(String field, String table, BmobQuery<?> inner) {
		return add("matches", field, inner, table);
	}

	public BmobQuery<T> addWhereRelatedTo(String field, BmobPointer pointer) {
		return add("related", field, pointer.getObject(), null);
	}

	public BmobQuery<T> or(List<BmobQuery<T>> queries) {
		or = queries;
		return this;
	}

	public BmobQuery<T> order(String order) {
		this.order = order;
		return this;
	}

	public BmobQuery<T> setLimit(int limit) {
		this.limit = limit;
		return this;
	}

	public BmobQuery<T> setSkip(int skip) {
		this.skip = skip;
		return this;
	}

	public BmobQuery<T> include(String include) {
		this.include = include;
		return this;
	}

	/**
	 * Cache settings are ignored here, so every find reads the tables afresh; Bmob's SDK can
	 * answer from its local cache under CACHE_ELSE_NETWORK.
	 */
	public void setCachePolicy(CachePolicy policy) {
	}

	public void setMaxCacheAge(long age) {
	}

	@SuppressWarnings("unchecked")
	public void findObjects(Context context, final FindListener<T> listener) {
		Class<?> type = (Class<?>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		final List<T> result = new ArrayList<T>();
		synchronized (Bmob.class) {
			List<BmobObject> rows = select(type.getSimpleName());
			if (order != null) {
				final boolean desc = order.startsWith("-");
				final String key = desc ? order.substring(1) : order;
				Collections.sort(rows, new Comparator<BmobObject>() {
					public int compare(BmobObject a, BmobObject b) {
						int c = compareValues(sortValue(a, key), sortValue(b, key));
						return desc ? -c : c;
					}
				});
			}
			for (int i = skip; i < rows.size() && (limit < 0 || i < skip + limit); i++) {
				BmobObject o = (BmobObject) Bmob.copy(rows.get(i));
				if (include != null)
					for (String path : include.split(","))
						include(o, path.trim());
				result.add((T) o);
			}
		}
		// Only onSuccess is ever called here. Bmob's service also reports failures through
		// onError, such as a lost connection.
		Bmob.post(new Runnable() {
			public void run() {
				listener.onSuccess(result);
			}
		});
	}

	public void count(Context context, Class<T> cls, final CountListener listener) {
		final int n = select(cls.getSimpleName()).size();
		Bmob.post(new Runnable() {
			public void run() {
				listener.onSuccess(n);
			}
		});
	}

	private List<BmobObject> select(String table) {
		List<BmobObject> rows = new ArrayList<BmobObject>();
		synchronized (Bmob.class) {
			for (BmobObject r : Bmob.table(table))
				if (matches(r))
					rows.add(r);
		}
		return rows;
	}

	private boolean matches(BmobObject row) {
		for (Object[] w : where) {
			String kind = (String) w[0];
			Object v = Bmob.get(row, (String) w[1]);
			boolean ok;
			if (kind.equals("eq") || kind.equals("ne"))
				ok = same(v, w[2]) == kind.equals("eq");
			else if (kind.equals("contains"))
				ok = v instanceof String && ((String) v).contains((String) w[2]);
			else if (kind.equals("near"))
				ok = v instanceof BmobGeoPoint && km((BmobGeoPoint) v, (BmobGeoPoint) w[2]) <= (Double) w[3];
			else if (kind.equals("matches")) {
				BmobObject p = v instanceof BmobObject ? Bmob.find((String) w[3], ((BmobObject) v).objectId) : null;
				ok = p != null && ((BmobQuery<?>) w[2]).matches(p);
			} else
				ok = Bmob.relation((BmobObject) w[2], (String) w[1]).contains(row.objectId);
			if (!ok)
				return false;
		}
		if (or == null)
			return true;
		for (BmobQuery<T> q : or)
			if (q.matches(row))
				return true;
		return false;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof BmobObject)
			a = ((BmobObject) a).objectId;
		if (b instanceof BmobObject)
			b = ((BmobObject) b).objectId;
		if (a instanceof Number && b instanceof Number)
			return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return a == null ? b == null : a.equals(b);
	}

	private static Object sortValue(BmobObject row, String key) {
		if (key.equals("createdAt"))
			return row.createdSeq;
		if (key.equals("updatedAt"))
			return row.updatedSeq;
		return Bmob.get(row, key);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return ((Comparable) a).compareTo(b);
	}

	/** Great-circle distance in km. */
	private static double km(BmobGeoPoint a, BmobGeoPoint b) {
		double la1 = Math.toRadians(a.getLatitude()), la2 = Math.toRadians(b.getLatitude());
		double dLa = la2 - la1, dLo = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	/** Fills the pointers along a path such as "diary.creator" with their rows as they are now. */
	private static void include(BmobObject o, String path) {
		Object cur = o;
		for (String name : path.split("\\.")) {
			if (!(cur instanceof BmobObject))
				return;
			try {
				Field f = Bmob.field(cur.getClass(), name);
				Object v = f == null ? null : f.get(cur);
				if (v instanceof BmobObject && ((BmobObject) v).createdAt == null) {
					BmobObject row = Bmob.find(Bmob.name(v), ((BmobObject) v).objectId);
					if (row != null)
						f.set(cur, v = Bmob.copy(row));
				}
				cur = v;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
