/*
 * Seeds a public diary with two stored comments linked through a BmobRelation, opens its comment
 * screen from the main list, and checks the thread's order and a posted reply. The reply is
 * verified three ways: in the list, in the relation queried back from the backend, and in the
 * diary's comment count together with a score entry.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Comment;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.datatype.BmobPointer;
import cn.bmob.v3.datatype.BmobRelation;
import cn.bmob.v3.listener.FindListener;

public class CommentTest extends AppTest {

	@Test
	@Config(qualifiers = "h1400dp")
	public void showsTheCommentsNewestFirstAndPostsAReply() throws Exception {
		User bob = Host.user("bob@fog.cn", "123456", "Bob");
		User carl = Host.user("carl@fog.cn", "123456", "Carl");
		// Ann, created last, owns the diary and writes the reply; the reply row is expected to
		// name her as the commenter.
		User me = Host.user("ann@fog.cn", "123456", "Ann");
		Diary mine = new Diary();
		mine.setCreator(me);
		mine.setContent("雾里看花");
		mine.setState(Diary.State_Public);
		mine.save(Host.app());
		BmobRelation comments = new BmobRelation();
		comments.add(comment(bob, me, "先来"));
		comments.add(comment(carl, me, "后到"));
		mine.setRelationComment(comments);
		// The count is set by hand to match the relation; after the reply it is expected to reach
		// 3.
		mine.setCommentNum(2);
		mine.update(Host.app());
		Activity main = Host.toMain();
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Child indexes count from the first visible position, so headers minus that position is
		// the child of the first data row: one header and first visible 0 give child 1.
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		assertEquals("评论 2", text(row, R.id.d_comment));
		row.findViewById(R.id.d_comment).performClick();
		Activity screen = Host.next();
		assertTrue(screen instanceof CommentActivity);
		Host.idle(200);
		ListView thread = (ListView) screen.findViewById(android.R.id.list);
		int first = thread.getHeaderViewsCount() - thread.getFirstVisiblePosition();
		// The diary sits just above the comments, and the later comment "后到" comes before the
		// earlier one.
		assertEquals("雾里看花", text(thread.getChildAt(first - 1), R.id.d_content));
		assertEquals("后到", text(thread.getChildAt(first), R.id.co_comment_content));
		assertEquals("先来", text(thread.getChildAt(first + 1), R.id.co_comment_content));

		// Sending with an empty input is refused with a toast and nothing is stored.
		screen.findViewById(R.id.comment_action).performClick();
		assertEquals("评论不能为空哦~", Host.toast());
		// Tapping Bob's row, the second comment at adapter position headers + 1, turns the input
		// into a reply to Bob, shown in its hint.
		thread.performItemClick(thread.getChildAt(first + 1), thread.getHeaderViewsCount() + 1, 0);
		EditText input = (EditText) screen.findViewById(R.id.comment_input);
		assertEquals("回复  Bob :", input.getHint().toString());
		input.setText("谢谢");
		screen.findViewById(R.id.comment_action).performClick();
		Host.idle(300);
		// A cleared input and the new comment at the top show the reply was posted, naming Bob as
		// the one replied to and Ann as its writer.
		assertEquals("", input.getText().toString());
		assertEquals("谢谢", text(thread.getChildAt(first), R.id.co_comment_content));
		assertEquals("Bob", text(thread.getChildAt(first), R.id.co_comment_to_person_name));
		assertEquals("Ann", text(thread.getChildAt(first), R.id.co_comment_person_name));
		final List<Comment> stored = new ArrayList<Comment>();
		BmobQuery<Comment> query = new BmobQuery<Comment>();
		query.addWhereRelatedTo("relationComment", new BmobPointer(mine));
		// Only onSuccess fills the list; on an error it stays empty and the size check fails.
		query.findObjects(Host.app(), new FindListener<Comment>() {
			@Override
			public void onSuccess(List<Comment> list) {
				stored.addAll(list);
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
		Host.idle(50);
		assertEquals(3, stored.size());
		// The reply raises commentNum from 2 to 3 and is expected to add a ScoreAction whose
		// number is 3.
		assertEquals(1, Host.count(Diary.class, "commentNum", 3));
		assertEquals(1, Host.count(ScoreAction.class, "number", 3));
	}

	private static Comment comment(User from, User to, String content) {
		Comment c = new Comment();
		c.setCommenter(from);
		c.setBeComment(to);
		c.setContent(content);
		c.save(Host.app());
		return c;
	}
}
