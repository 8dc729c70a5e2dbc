/*
 * Robolectric tests of the greetings screen and of GreetingsParser, which talks IMAP to fetch
 * flags, headers and audio, store flags and APPEND new greetings. Screen tests open a Host, store
 * the account from its STATUS reply, seed greetings with storeSynced and then drive
 * GreetingsActivity pages, the player shadows and the menu; the Microphone shadow writes RECORDED
 * when recording stops and the Solo shadow keeps what setStreamSolo was asked. Parser tests use no
 * server: they give GreetingsParser a PrintWriter over a byte buffer and a reader from replies,
 * which reports input only after the parser has written, then check both the commands sent and the
 * fields set on each greeting.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.activity.fragment.GreetingsFragment;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.GreetingsParser;
import be.obravia.kpng.visualvoicemail.manager.SmsManager;

import com.google.common.io.ByteStreams;
import com.obravia.android.core.util.MediaRecorderPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import stubs.operator.VvmServer;

/**
 * Both shadows apply to every test in the class, so the recorder and audio manager the app uses
 * are the ones below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GreetingsTest.Microphone.class, GreetingsTest.Solo.class })
public class GreetingsTest {
	/** What the microphone records: 106 bytes, so the Base64 ends in a partial group. */
	static final byte[] RECORDED = VvmServer.silentAmr(2);

	/** Robolectric's recorder writes nothing; this one leaves the recording where the app asked. */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		@Implementation
		@Override
		protected void stop() {
			// The base stop runs first, then RECORDED goes to the path the app gave setOutputFile;
			// a write failure is rethrown unchecked because stop declares no checked exception.
			super.stop();
			try {
				Files.write(Paths.get(getOutputPath()), RECORDED);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Android's solo call does nothing since it was deprecated; this one keeps what was asked. */
	@Implements(AudioManager.class)
	public static class Solo extends ShadowAudioManager {
		/**
		 * Static, so a test reads the last requested state without reaching the shadow instance.
		 */
		static boolean sOn;

		@Implementation
		protected void setStreamSolo(int streamType, boolean state) {
			sOn = state;
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();

	/** Robolectric's player plays whatever it is given for three seconds. */
	@Before
	public void setUp() {
		// Every data source gets 3000 ms and no preparation delay; a test may replace the
		// provider, as the seek test does.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void serverGreetingsAreListedAfterRegistrationAndPlay() throws Exception {
		try (Host host = new Host("R")) {
			// The greeting is on the server before registration, so the sync that follows the
			// STATUS reply has it to fetch.
			host.server.addGreeting("normal-greeting", 3, VvmServer.silentAmr(3), true);
			List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			// The SMS centre's first answer to a STATUS request is handed to the SMS manager as if
			// received, which starts the server calls waited on below.
			SmsManager.getInstance(app).onMessageReceived(host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS").get(0)[1]);
			// Waits up to 20 seconds for the app's server calls to finish.
			assertTrue(host.waitFor(() -> !ApiManager.getInstance(app).isCalling(), 20000));

			GreetingsActivity activity = Robolectric.buildActivity(GreetingsActivity.class).setup().get();
			Greeting synced = repo().findAll().get(0);
			assertArrayEquals(VvmServer.silentAmr(3), Files.readAllBytes(synced.getAmrFile(app).toPath()));
			GreetingsFragment page = page(activity, synced.getId());
			// A greeting the app synced itself is named with the default name followed by 1.
			assertEquals(app.getString(R.string.change_greetings_default_name) + " 1", ((EditText) page.getView().findViewById(R.id.txt_name)).getText().toString());
			// The greeting is active, so the save button reads as activated.
			assertEquals(app.getString(R.string.change_greetings_activated), ((Button) activity.findViewById(R.id.btn_save)).getText().toString());
			page.getView().findViewById(R.id.img_play_pause).performClick();
			// Any player may be the page's, since the screen can create one per page; the first
			// tap starts it and the second pauses it.
			assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
			page.getView().findViewById(R.id.img_play_pause).performClick();
			assertTrue(players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.PAUSED));
		}
	}

	/** Leaving the screen releases every page's player, one that never loaded audio too, and ends the playback poller. */
	@Test
	public void leavingTheGreetingsReleasesThePlayersAndEndsThePoller() throws Exception {
		try (Host host = new Host("R")) {
			storeAccount(host);
			storeSynced(host, "normal-greeting", true);
			storeSynced(host, "voice-signature", false);
			// The second greeting's audio is not here, so its page never loads a file.
			Files.delete(repo().findAll().get(1).getAmrFile(app).toPath());
			List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> {
				// As on a device: a call that the player's state does not allow throws.
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
				players.add(shadow);
			});
			ActivityController<GreetingsActivity> screen = Robolectric.buildActivity(GreetingsActivity.class).setup();
			// Threads alive before the tap are recorded so that only threads started later are
			// checked below.
			Set<Thread> earlier = Thread.getAllStackTraces().keySet();
			page(screen.get(), repo().findAll().get(0).getId()).getView().findViewById(R.id.img_play_pause).performClick();

			screen.pause().stop().destroy();
			// One player per page, including the one that never loaded audio.
			assertEquals(2, players.size());
			// END is the state a player reaches once released.
			assertTrue(players.stream().allMatch(p -> p.getState() == ShadowMediaPlayer.State.END));
			// Polls up to 2 seconds until no newly started thread has a MediaRecorderPlayer frame
			// on its stack, which finds the poller without a reference to it.
			assertTrue(host.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> !earlier.contains(thread.getKey())
					&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith(MediaRecorderPlayer.class.getName()))), 2000));
		}
	}

	/** Dragging the seek bar to its middle seeks to the middle of the greeting, to the millisecond. */
	@Test
	public void seekBarDraggedToTheMiddleSeeksToTheMiddle() throws Exception {
		try (Host host = new Host("R")) {
			storeAccount(host);
			storeSynced(host, "normal-greeting", true);
			// Replaces setUp's provider with 2950 ms, so half the bar must give 1475 exactly.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2950, 0));
			List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
			ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
			GreetingsActivity activity = Robolectric.buildActivity(GreetingsActivity.class).setup().get();
			SeekBar seek = (SeekBar) page(activity, repo().findAll().get(0).getId()).getView().findViewById(R.id.seek);

			SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
			drag.onStartTrackingTouch(seek);
			seek.setProgress(50);
			drag.onStopTrackingTouch(seek);
			// Idling runs the seek the screen posts to the main looper.
			shadowOf(Looper.getMainLooper()).idle();
			// The raw position is the one last set by seekTo, not advanced by elapsed time.
			assertEquals(1475, players.get(0).getCurrentPositionRaw());
		}
	}

	@Test
	public void aGreetingPlayedToTheEndGivesTheOtherStreamsBack() throws Exception {
		try (Host host = new Host("R")) {
			storeAccount(host);
			storeSynced(host, "normal-greeting", true);
			GreetingsActivity activity = Robolectric.buildActivity(GreetingsActivity.class).setup().get();
			page(activity, repo().findAll().get(0).getId()).getView().findViewById(R.id.img_play_pause).performClick();
			// Starting playback asks for the stream to play solo.
			assertTrue(Solo.sOn);
			// 3000 ms of idling plays the 3000 ms greeting to its end, where the screen must
			// release solo.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			assertFalse(Solo.sOn);
		}
	}

	@Test
	public void recordedGreetingIsRenamedUploadedAndSetActive() throws Exception {
		try (Host host = new Host("R")) {
			storeAccount(host);
			storeSynced(host, "normal-greeting", true);
			GreetingsActivity activity = Robolectric.buildActivity(GreetingsActivity.class).setup().get();

			shadowOf(activity).clickMenuItem(R.id.action_add);
			shadowOf(Looper.getMainLooper()).idle();
			// The dialog's negative button leads to a new greeting, stored as the second row and
			// uploaded below with type voice-signature.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Greeting added = repo().findAll().get(1);
			GreetingsFragment page = page(activity, added.getId());
			// The first tap starts recording; the second stops it, which makes Microphone write
			// RECORDED into the greeting's file.
			page.getView().findViewById(R.id.img_rec).performClick();
			page.getView().findViewById(R.id.img_rec).performClick();
			((EditText) page.getView().findViewById(R.id.txt_name)).setText(" Welcome ");
			// Save trims the name, uploads the recording with APPEND and moves the greeting-on
			// flag from the old greeting to the new one.
			activity.findViewById(R.id.btn_save).performClick();
			assertTrue(host.waitFor(() -> !ApiManager.getInstance(app).isCalling(), 20000));

			List<VvmServer.Mail> greetings = host.server.greetings();
			assertFalse(greetings.get(0).flags.contains("$CNS-Greeting-On"));
			assertTrue(greetings.get(1).flags.contains("$CNS-Greeting-On"));
			assertTrue(greetings.get(1).header.contains("X-CNS-Greeting-Type: voice-signature"));
			assertArrayEquals(RECORDED, greetings.get(1).amr());
			added = repo().findById(added.getId());
			assertEquals("Welcome", added.getName());
			// The stored server id becomes the UID the server gave the upload.
			assertEquals(greetings.get(1).uid + "", added.getServerId());
			assertEquals(app.getString(R.string.change_greetings_activated), ((Button) activity.findViewById(R.id.btn_save)).getText().toString());
		}
	}

	@Test
	public void onlyAGreetingThatIsNotActiveIsDeleted() throws Exception {
		try (Host host = new Host("R")) {
			storeAccount(host);
			storeSynced(host, "normal-greeting", true);
			storeSynced(host, "voice-signature", false);
			GreetingsActivity activity = Robolectric.buildActivity(GreetingsActivity.class).setup().get();

			// The first page is the active greeting, so delete starts no server call.
			shadowOf(activity).clickMenuItem(R.id.action_delete);
			assertFalse(ApiManager.getInstance(app).isCalling());
			((ViewPager) activity.findViewById(R.id.greetings_pager)).setCurrentItem(1);
			shadowOf(activity).clickMenuItem(R.id.action_delete);
			assertTrue(host.waitFor(() -> !ApiManager.getInstance(app).isCalling(), 20000));

			List<VvmServer.Mail> greetings = host.server.greetings();
			// The first greeting keeps only its greeting flag, and the second carries only
			// Deleted.
			assertEquals("[$CNS-Greeting-On]", greetings.get(0).flags.toString());
			assertEquals("[\\Deleted]", greetings.get(1).flags.toString());
			// The deleted greeting's page is gone from the pager.
			assertEquals(1, ((ViewPager) activity.findViewById(R.id.greetings_pager)).getAdapter().getCount());
		}
	}

	/** The greetings sync adds the server's UIDs missing from the stored server ids, not row ids. */
	@Test
	public void greetingsSyncAddsOnlyTheServerGreetingsNotStored() throws Exception {
		try (Host host = new Host("R")) {
			storeAccount(host);
			// Added straight to the server first, so it takes UID 1 and storeSynced's greeting UID
			// 2, as the expected list shows; only UID 1 is missing locally.
			host.server.addGreeting("voice-signature", 2, VvmServer.silentAmr(2), false);
			storeSynced(host, "normal-greeting", true);
			// The binary SYNC SMS starts the greetings sync waited on below.
			host.deliverBinarySms(Host.SMS_NUMBER, "SYNC:ev=GU;c=0;dt=01/01/2026 10:00  +0100");
			assertTrue(host.waitFor(() -> repo().findAll().size() == 2 && !ApiManager.getInstance(app).isCalling(), 20000));

			List<String> serverIds = new ArrayList<String>();
			for (Greeting greeting : repo().findAll()) {
				serverIds.add(greeting.getServerId());
			}
			// Sorted since findAll order is not asserted; the list holds each UID once, so no
			// greeting was added twice.
			serverIds.sort(null);
			assertEquals(Arrays.asList("1", "2"), serverIds);
		}
	}

	/** Flags read back from FETCH FLAGS: each fetch resets both, Greeting-On wins over Deleted. */
	@Test
	public void fetchedFlagsSetTheGreetingOnAndDeletedMarks() throws Exception {
		List<Greeting> greetings = new ArrayList<Greeting>();
		// All five start with both marks set, so a mark still true was set by a reply; the empty
		// server id gets no fetch, hence four commands and the last greeting keeping true, true.
		for (String serverId : new String[] { "4", "5", "6", "7", "" }) {
			Greeting greeting = new Greeting();
			greeting.setServerId(serverId);
			greeting.setHasGreetingsFlag(true);
			greeting.setIsDeleted(true);
			greetings.add(greeting);
		}
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Replies come in pairs, an untagged FETCH line then a tagged OK, one pair per command.
		GreetingsParser.getInstance().updateFlags(greetings, new PrintWriter(sent, true), replies(sent,
				"* 1 FETCH (UID 4 FLAGS ($CNS-Greeting-On))", "05 OK FETCH completed",
				"* 2 FETCH (UID 5 FLAGS (\\Deleted))", "05 OK FETCH completed",
				"* 3 FETCH (UID 6 FLAGS (\\Deleted $CNS-Greeting-On))", "05 OK FETCH completed",
				"* 4 FETCH (UID 7 FLAGS ())", "05 OK FETCH completed"));

		// Every fetch uses tag 05 and follows the greetings' order.
		assertEquals("05 UID FETCH 4 FLAGS\n05 UID FETCH 5 FLAGS\n05 UID FETCH 6 FLAGS\n05 UID FETCH 7 FLAGS\n", sent.toString());
		// Pairs are greeting flag then deleted: UID 6 has both flags in its reply but ends with
		// only the greeting flag, and UID 7 with an empty list clears both.
		boolean[][] expected = { { true, false }, { false, true }, { true, false }, { false, false }, { true, true } };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("greeting " + i, expected[i][0], greetings.get(i).hasGreetingsFlag());
			assertEquals("greeting " + i, expected[i][1], greetings.get(i).getIsDeleted());
		}
	}

	/** A greeting body that declares its boundary: delimiters are two dashes and that value, the closing one too. */
	@Test
	public void greetingAudioIsSavedFromABodyWithItsOwnBoundary() throws Exception {
		Greeting greeting = new Greeting();
		greeting.setServerId("5");
		// The greeting is stored before the download.
		repo().add(greeting);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// downloadAmr returns true and the file holds exactly RECORDED, so the audio part is cut
		// at the closing delimiter line and the text part before it is skipped.
		assertTrue(GreetingsParser.getInstance().downloadAmr(app, greeting, new PrintWriter(sent, true), replies(sent,
				"* 1 FETCH (UID 5 BODY[TEXT] {300}", "Content-Type: multipart/mixed; boundary=\"b1\"", "",
				"--b1", "Content-Type: text/plain", "", "Greeting attached.",
				"--b1", "Content-Type: audio/amr", "", java.util.Base64.getEncoder().encodeToString(RECORDED), "--b1--", ")", "5 OK FETCH completed")));
		assertArrayEquals(RECORDED, Files.readAllBytes(greeting.getAmrFile(app).toPath()));
	}

	/** A NO to one greeting's header or flags fetch ends that fetch, and the next greeting is read. */
	@Test
	public void aRefusedFetchEndsAndTheNextGreetingIsRead() throws Exception {
		Greeting gone = new Greeting();
		gone.setServerId("4");
		Greeting kept = new Greeting();
		kept.setServerId("5");
		List<Greeting> greetings = Arrays.asList(gone, kept);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// The tagged NO answers the fetch for UID 4; the parser must end that fetch and go on to
		// UID 5, whose header gives a duration of 2.
		GreetingsParser.getInstance().updateMeta(greetings, new PrintWriter(sent, true), replies(sent, "05 NO no such message",
				"* 1 FETCH (UID 5 BODY[HEADER] {20}", "Content-Duration: 2", ")", "05 OK FETCH completed"));
		assertEquals(2, (int) kept.getDurationS());

		// Emptying the buffer makes ready false again until the parser sends its next command.
		sent.reset();
		GreetingsParser.getInstance().updateFlags(greetings, new PrintWriter(sent, true), replies(sent, "05 NO no such message",
				"* 1 FETCH (UID 5 FLAGS ($CNS-Greeting-On))", "05 OK FETCH completed"));
		assertTrue(kept.hasGreetingsFlag());
	}

	/** A greeting deleted without the greeting flag is stored with a well-formed flag list. */
	@Test
	public void deletedFlagIsStoredWithoutATrailingSpace() throws Exception {
		Greeting greeting = new Greeting();
		greeting.setServerId("5");
		greeting.setIsDeleted(true);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		GreetingsParser.getInstance().storeNewFlags(new PrintWriter(sent, true), replies(sent, "03 OK STORE completed"), greeting);
		// The STORE line must end with a flag list holding only Deleted; the sent text is the
		// failure message.
		assertTrue(sent.toString(), sent.toString().endsWith(" +FLAGS (\\Deleted)\n"));
	}

	/** The APPEND literal is exactly the message sent before the command's CRLF, whole file included. */
	@Test
	public void appendLiteralIsExactAndCarriesTheWholeRecording() throws Exception {
		// 105, 106 and 107 bytes leave 0, 1 and 2 bytes after the last full three-byte group,
		// covering every Base64 padding case.
		for (int size : new int[] { 105, 106, 107 }) {
			Greeting greeting = new Greeting();
			// copyOf cuts RECORDED to 105 bytes or pads it to 107 with a zero byte.
			byte[] amr = Arrays.copyOf(RECORDED, size);
			Files.write(greeting.getAmrFile(app).toPath(), amr);
			ByteArrayOutputStream sent = new ByteArrayOutputStream();
			// The buffer sits behind the PrintWriter and is also passed as the raw stream, so
			// command lines and literal bytes land in one sequence in the order written.
			Greeting uploaded = GreetingsParser.getInstance().uploadGreeting(app, greeting, new PrintWriter(sent, true),
					replies(sent, "+ Ready for literal data", "03 OK [APPENDUID 1 9] APPEND completed"), sent);

			// APPENDUID 1 9 in the OK reply sets the server id to 9.
			assertEquals("9", uploaded.getServerId());
			String all = sent.toString(StandardCharsets.US_ASCII.name());
			// The command is everything before the first newline and the literal everything after
			// it.
			String command = all.substring(0, all.indexOf('\n'));
			String literal = all.substring(command.length() + 1);
			assertTrue(literal.endsWith("\r\n"));
			// The declared size is the literal's length minus its final CRLF; US-ASCII decodes one
			// char per byte, so lengths equal byte counts.
			assertEquals("03 APPEND GREETINGS {" + (literal.length() - 2) + "}", command);
			// The Base64 text runs from the blank line after the first part delimiter's headers to
			// the closing ---123456XYZ-- delimiter.
			String base64 = literal.substring(literal.indexOf("\r\n\r\n", literal.indexOf("\r\n---123456XYZ\r\n")) + 4, literal.lastIndexOf("\r\n---123456XYZ--"));
			assertArrayEquals("size " + size, amr, Base64.decode(base64, Base64.DEFAULT));
		}
	}

	/** The upload is standard MIME: a multipart message holding the recording as its attachment. */
	@Test
	public void uploadIsAMimeMessageWithTheRecordingAttached() throws Exception {
		Greeting greeting = new Greeting();
		Files.write(greeting.getAmrFile(app).toPath(), RECORDED);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		GreetingsParser.getInstance().uploadGreeting(app, greeting, new PrintWriter(sent, true),
				replies(sent, "+ Ready for literal data", "03 OK [APPENDUID 1 9] APPEND completed"), sent);

		byte[] all = sent.toByteArray();
		int literal = sent.toString(StandardCharsets.US_ASCII.name()).indexOf('\n') + 1;
		// The literal starts right after the command line; JavaMail parses it with no session and
		// returns a MimeMultipart for the multipart body.
		MimeMultipart parts = (MimeMultipart) new MimeMessage(null, new ByteArrayInputStream(all, literal, all.length - literal)).getContent();
		assertEquals(1, parts.getCount());
		assertEquals("greeting.amr", parts.getBodyPart(0).getFileName());
		assertArrayEquals(RECORDED, ByteStreams.toByteArray(parts.getBodyPart(0).getInputStream()));
	}

	/** The server's replies, readable once the app has sent something. */
	static BufferedReader replies(ByteArrayOutputStream sent, String... lines) {
		// Lines are joined with CRLF as a server sends them, with a final CRLF after the last.
		return new BufferedReader(new StringReader(String.join("\r\n", lines) + "\r\n")) {
			@Override
			public boolean ready() throws IOException {
				// mark and reset peek one char without using it, so ready reports whether input
				// remains, and it stays false until the app has written to sent, as a server
				// answers only after a command.
				mark(1);
				boolean more = read() != -1;
				reset();
				return more && sent.size() > 0;
			}
		};
	}

	private GreetingsRepo repo() {
		return (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
	}

	private void storeAccount(Host host) {
		// The STATUS reply is parsed and stored as the config directly, without passing it through
		// SmsManager as the first test does.
		ConfigManager.getInstance(app).updateConfig((StatusSms) VVMSms.parse(host.smsCenter.onSmsFromApp(Host.SMS_NUMBER, "STATUS").get(0)[1], app));
	}

	/** A server greeting, and the row and file the greetings sync stores for it. */
	private void storeSynced(Host host, String type, boolean on) throws IOException {
		// Active greetings get 3 seconds and inactive ones 2, the same value used for the server
		// message, the row and the file.
		int seconds = on ? 3 : 2;
		// The server's UID becomes the row's server id and the number in its default name.
		long uid = host.server.addGreeting(type, seconds, VvmServer.silentAmr(seconds), on);
		Greeting greeting = new Greeting();
		greeting.setServerId(uid + "");
		greeting.setType(type);
		greeting.setDurationS(seconds);
		greeting.setHasGreetingsFlag(on);
		greeting.setIsSelected(on);
		greeting.setName(app.getString(R.string.change_greetings_default_name) + " " + uid);
		repo().add(greeting);
		// The AMR is written after the row is added, where getAmrFile places it for this greeting.
		Files.write(greeting.getAmrFile(app).toPath(), VvmServer.silentAmr(seconds));
	}

	private static GreetingsFragment page(GreetingsActivity activity, String greetingId) {
		// Pages are looked up among the fragments the manager holds, matched by greeting row id; a
		// page the pager has not created fails with AssertionError.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof GreetingsFragment && ((GreetingsFragment) fragment).getGreeting().getId().equals(greetingId)) {
				return (GreetingsFragment) fragment;
			}
		}
		throw new AssertionError("no page for greeting " + greetingId);
	}
}
