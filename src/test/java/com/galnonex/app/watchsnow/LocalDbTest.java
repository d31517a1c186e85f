/*
 * Tests DBDao, the local database, on its own. Praise and collect rows are kept once per diary and
 * user and returned in maps keyed "did_uid", and drafts are counted per writer and overwritten
 * when the same object is saved again.
 */
package com.galnonex.app.watchsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galnonex.app.watchsnow.db.DB;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Map;

public class LocalDbTest extends AppTest {

	@Test
	public void praiseAndCollectKeepOneRowPerUserAndDiary() {
		DBDao db = DBDao.getInstance(Host.app());
		LocalBean praise = bean("d1", "u1", DB.YES);
		// The first update inserts a row and returns its id; a second update for the same did and
		// uid returns 1, the number of rows changed.
		praise.id = db.updatePraise(praise);
		assertTrue(praise.id > 0);
		praise.state = DB.NO;
		assertEquals(1, db.updatePraise(praise));
		db.updatePraise(bean("d1", "u2", DB.YES));
		// d2 has no row and u2's row belongs to another user, so only d1_u1 comes back, still
		// holding the first id.
		Map<String, LocalBean> praises = db.getPraises("u1", new String[] { "d1", "d2" });
		assertEquals(1, praises.size());
		assertEquals(DB.NO, praises.get("d1_u1").state);
		assertEquals(praise.id, praises.get("d1_u1").id);
		// An empty list of diary ids gives null, not an empty map.
		assertNull(db.getPraises("u1", new String[0]));

		long first = db.updateCollect(bean("d1", "u1", DB.YES));
		// Collects follow the same rule: the repeat for d1 and u1 changes the one row, and d3,
		// which has no row, is left out of the map.
		assertEquals(1, db.updateCollect(bean("d1", "u1", DB.NO)));
		db.updateCollect(bean("d2", "u1", DB.YES));
		Map<String, LocalBean> collects = db.getCollects("u1", new String[] { "d1", "d2", "d3" });
		assertEquals(2, collects.size());
		assertEquals(first, collects.get("d1_u1").id);
		assertEquals(DB.NO, collects.get("d1_u1").state);
		assertEquals(DB.YES, collects.get("d2_u1").state);
	}

	@Test
	public void draftsAreCountedPerWriterAndSavedAgainInPlace() throws Exception {
		User bob = Host.user("bob@fog.cn", "123456", "Bob");
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		DBDao db = DBDao.getInstance(Host.app());
		Diary draft = draft(me, "半路上");
		// The returned local id is stored on the draft, so inserting the same object again updates
		// that row and returns 1 instead of adding one.
		draft.setLocalId(db.insertDiary(draft, Host.app()));
		db.insertDiary(draft(me, "另一篇"), Host.app());
		db.insertDiary(draft(bob, "Bob的"), Host.app());
		draft.setContent("写完了");
		assertEquals(1, db.insertDiary(draft, Host.app()));
		// Two drafts belong to this writer; the other writer's draft is counted only for that
		// writer.
		assertEquals(2, db.getNoUploadNumber(me));
		assertEquals("写完了", db.getAllDiarys(me).get(1).getContent());
		assertEquals(1, db.delete(draft, Host.app()));
		assertEquals(1, db.getNoUploadNumber(me));
		assertEquals(1, db.getNoUploadNumber(bob));

		// close is private, so it is reached through reflection.
		Method close = DBDao.class.getDeclaredMethod("close");
		close.setAccessible(true);
		close.invoke(db); // once closed, the next user of the database gets it open again
		assertTrue(DBDao.getInstance(Host.app()).insertDiary(draft(me, "再写"), Host.app()) > 0);
	}

	private static LocalBean bean(String did, String uid, int state) {
		LocalBean b = new LocalBean();
		b.did = did;
		b.uid = uid;
		b.state = state;
		return b;
	}

	private static Diary draft(User writer, String content) {
		Diary d = new Diary();
		d.setCreator(writer);
		d.setContent(content);
		return d;
	}
}
