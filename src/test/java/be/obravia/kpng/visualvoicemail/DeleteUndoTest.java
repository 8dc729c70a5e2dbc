/*
 * Tests deleting voicemails from the dashboard list and undoing those deletions. A deletion comes
 * either from edit mode or from swiping a row, and it can be undone through the undo bar or by
 * tapping the row back. The deletions that remain must reach the server as \Deleted flags once the
 * screen pauses. The static helpers drive the list through menu actions and touch events, and they
 * idle the main looper so posted work runs before the caller checks anything. DetailTest's helpers
 * announce voicemails and read the repository. One test runs UpdateDirtyVoicemails on its own,
 * over in-memory streams.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.activity.util.VoiceMailAdapter;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.api.calls.UpdateDirtyVoicemails;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeleteUndoTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void deletedVoicemailsCanBeUndoneAndTheRestReachTheServer() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			VoiceMail a = DetailTest.announce(host, "0470000001", new Date(3000000), 5);
			VoiceMail b = DetailTest.announce(host, "0470000002", new Date(2000000), 6);
			VoiceMail c = DetailTest.announce(host, "0470000003", new Date(1000000), 7);
			ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
			DashboardActivity dash = controller.get();
			ListView list = (ListView) dash.findViewById(R.id.all_fragment_lst);
			// All three announced voicemails must show as rows before anything is deleted.
			assertTrue(host.waitFor(() -> list.getChildCount() == 3, 3000));

			// edit mode: select the first two, delete them, undo
			select(dash, list, a, b);
			pickEditItem(dash, R.id.action_delete);
			// Counted on the adapter rather than the visible children, since deleted voicemails
			// leave the adapter.
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 2000));
			assertEquals(View.VISIBLE, dash.findViewById(R.id.undobar).getVisibility());
			// The undo bar counts the deleted items and uses the plural form for 2.
			assertEquals("2 voicemails deleted", ((TextView) dash.findViewById(R.id.undobar_message)).getText().toString());
			dash.findViewById(R.id.undobar_button).performClick();
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 3, 2000));

			// delete the second again, and swipe the third away
			select(dash, list, b);
			pickEditItem(dash, R.id.action_delete);
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 2000));
			swipe(list, c);
			// Advances 4000 ms of main-looper time; only after that must the swiped row be gone
			// from the adapter.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 2000));

			// leaving the screen sends what stays deleted
			controller.pause();
			// Pausing alone must send the deletions of b and c. a was restored by the undo and
			// must keep an empty flag set.
			assertTrue(host.waitFor(() -> host.server.flags(uid(b)).contains("\\Deleted") && host.server.flags(uid(c)).contains("\\Deleted"), 15000));
			assertEquals(Set.of(), host.server.flags(uid(a)));
		}
	}

	/** A server line left unread is skipped, then the deletion is sent. */
	@Test
	public void unreadServerLineIsSkippedBeforeTheDeletionIsSent() throws Exception {
		// Stored and marked dirty, so UpdateDirtyVoicemails has one change to send for UID 4.
		VoiceMail vm = SyncTest.storedVoiceMail("4", false, true, true);
		vm.setDirty(true);
		SyncTest.repo().update(vm);
		// The reader begins with an untagged "* 2 EXISTS" line, which the call must read past
		// before its own reply.
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream("* 2 EXISTS\r\n".getBytes())));
		StringWriter sent = new StringWriter();
		// Run on a daemon thread with a 20-second limit on get, so a call stuck on the reader
		// fails the test and cannot keep the JVM alive.
		FutureTask<OmtpRunnable.OmtpReturnCall> call = new FutureTask<OmtpRunnable.OmtpReturnCall>(
				() -> new UpdateDirtyVoicemails().run(RuntimeEnvironment.getApplication(), new PrintWriter(sent, true), in, null));
		Thread thread = new Thread(call);
		thread.setDaemon(true);
		thread.start();
		assertEquals(OmtpRunnable.OmtpReturnCall.SUCCESS, call.get(20, TimeUnit.SECONDS));
		// 05 is the command tag; the STORE adds \Deleted and \Seen to UID 4.
		assertTrue(sent.toString().startsWith("05 UID STORE 4 +FLAGS ( \\Deleted  \\Seen )"));
	}

	@Test
	public void aSwipedRowCanBeTappedBackAndOnlyOneStaysUndoable() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			VoiceMail a = DetailTest.announce(host, "0470000001", new Date(3000000), 5);
			VoiceMail b = DetailTest.announce(host, "0470000002", new Date(2000000), 6);
			DetailTest.announce(host, "0470000003", new Date(1000000), 7);
			ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
			ListView list = (ListView) controller.get().findViewById(R.id.all_fragment_lst);

			swipe(list, a);
			// Tapping the swiped row's undo area brings the voicemail back before its deletion
			// becomes final.
			row(list, a).findViewById(R.id.rel_content_undo).performClick();
			assertFalse(DetailTest.repo().find(a.getId()).isDeleted());

			// a second swipe ends the first one's undo
			swipe(list, a);
			swipe(list, b);
			// Swiping b makes a's deletion final: a is deleted, its undo is gone, and only b
			// remains undoable.
			assertTrue(DetailTest.repo().find(a.getId()).isDeleted());
			assertFalse(DetailTest.repo().find(a.getId()).isUndo());
			assertTrue(DetailTest.repo().find(b.getId()).isUndo());
			// and an undo left when the screen goes is final when it comes back
			controller.pause().resume();
			assertTrue(DetailTest.repo().find(b.getId()).isDeleted());
			assertFalse(DetailTest.repo().find(b.getId()).isUndo());
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 2000));
		}
	}

	@Test
	public void aRowTappedBackKeepsItsUnsentChangeAfterTheUndoDelay() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			VoiceMail a = DetailTest.announce(host, "0470000001", new Date(3000000), 5);
			DetailTest.announce(host, "0470000002", new Date(2000000), 6);
			ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
			ListView list = (ListView) controller.get().findViewById(R.id.all_fragment_lst);
			// heard, its \Seen not sent yet
			VoiceMail heard = DetailTest.repo().find(a.getId());
			heard.setNew(false);
			heard.setDirty(true);
			DetailTest.repo().update(heard);
			DetailTest.repo().fireUpdateListeners();

			swipe(list, a);
			row(list, a).findViewById(R.id.rel_content_undo).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
			controller.pause();
			// Even after the row was tapped back and the 4000 ms passed, the pending \Seen change
			// still reaches the server when the screen pauses.
			assertTrue(host.waitFor(() -> host.server.flags(uid(a)).contains("\\Seen"), 15000));
		}
	}

	@Test
	public void deletingOnTheDetailScreenOffersUndoOnTheList() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			VoiceMail a = DetailTest.announce(host, "0470000001", new Date(3000000), 5);
			DetailTest.announce(host, "0470000002", new Date(2000000), 6);
			// The voicemail is downloaded and set up with its 5-second length before the detail
			// screen opens.
			DetailTest.download(host, a);
			DetailTest.playable(a, 5);
			ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
			DashboardActivity dash = controller.get();
			ListView list = (ListView) dash.findViewById(R.id.all_fragment_lst);

			DetailActivity detail = DetailTest.open(a);
			// The dashboard is paused, as it would be behind the detail screen.
			controller.pause();
			shadowOf(detail).clickMenuItem(R.id.action_delete);
			assertTrue(detail.isFinishing());
			assertTrue(DetailTest.repo().find(a.getId()).isDeleted());
			Intent back = shadowOf(detail).getNextStartedActivity();
			assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
			// newIntent followed by resume hands the detail screen's intent to the existing
			// dashboard, as the return path would.
			controller.newIntent(back).resume();
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 1, 2000));
			assertEquals("1 voicemail deleted", ((TextView) dash.findViewById(R.id.undobar_message)).getText().toString());
			dash.findViewById(R.id.undobar_button).performClick();
			assertTrue(host.waitFor(() -> list.getAdapter().getCount() == 2, 2000));
			assertFalse(DetailTest.repo().find(a.getId()).isDeleted());
		}
	}

	/**
	 * Voicemail ids are the server UIDs written as decimal text; parseLong throws on any other
	 * text.
	 */
	static long uid(VoiceMail vm) {
		return Long.parseLong(vm.getId());
	}

	/** Edit mode from the action bar, then the rows' check boxes. */
	static void select(Activity dash, ListView list, VoiceMail... voicemails) {
		shadowOf(dash).clickMenuItem(R.id.action_edit_messages);
		for (VoiceMail vm : voicemails) {
			row(list, vm).findViewById(R.id.chk_selected).performClick();
		}
	}

	/** The list's row of a voicemail, once the list has been laid out again. */
	static View row(ListView list, VoiceMail vm) {
		// Idling 50 ms lets the list lay itself out again before its children are read; the method
		// returns null when the voicemail has no visible row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's tag is the adapter's PlaceHolder, which holds the row's VoiceMail.
			if (((VoiceMailAdapter.PlaceHolder) list.getChildAt(i).getTag()).mVoicemail.getId().equals(vm.getId())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** An item of the edit mode's action bar, as picked from its overflow menu. */
	static void pickEditItem(Activity dash, int id) {
		ActionMenuView bar = find(dash.getWindow().getDecorView(), id);
		// performIdentifierAction returns true only when the item was handled.
		assertTrue(bar.getMenu().performIdentifierAction(id, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActionMenuView find(View view, int id) {
		// Matches only a shown ActionMenuView whose menu has the item. The search is depth-first,
		// the first match wins, and it returns null when nothing matches.
		if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(id) != null) {
			return (ActionMenuView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMenuView found = find(((ViewGroup) view).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger swiping a row to the right across most of the list. */
	static void swipe(ListView list, VoiceMail vm) {
		View child = row(list, vm);
		// The vertical middle of the row, so every event lands on that row.
		float y = child.getTop() + child.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// The finger moves from 10 to 40, then to half and to 80% of the list width. On a
		// 480-pixel list that is 10, 40, 240 and 384.
		float[] xs = { 10, 40, list.getWidth() * 0.5f, list.getWidth() * 0.8f };
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			// All events share the same down time and are 50 ms apart, so the list reads them as
			// one gesture.
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 50, action, xs[i], y, 0));
		}
		// The gesture ends with ACTION_UP at 200 ms at the last x, and 300 ms of idling then lets
		// the swipe's posted work run.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}
}
