/*
 * Robolectric tests of the voicemail detail screen. Each test opens a Host, lets its VvmServer
 * announce voicemails that the app stores, then opens DetailActivity on a stored id and drives its
 * views, player, audio and telephony shadows. The helpers build on each other: announce waits for
 * the row to land in the repository, download fetches the AMR through the app's own ApiManager,
 * and playable must run before the screen builds its MediaPlayer so the create listener catches
 * it. The Contacts provider answers contact queries with one number, name and photo, and tearDown
 * resets the app after every test.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.data.api.calls.DownloadAmr;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubs.operator.VvmServer;

/**
 * Robolectric runs the activity, main looper and system services as shadows driven from the test
 * thread, so time only passes when a test idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	/**
	 * Runs after every test, pass or fail, so the next test starts from a reset app.
	 */
	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void openingAVoicemailShowsTheContactAndPlaysIt() throws Exception {
		// Host is closed when the block ends, even when an assertion inside it fails.
		try (Host host = new Host("R")) {
			Context app = host.register();
			// Registers the provider with a 3 by 5 photo under the number in international form;
			// the voicemail below is announced in national form, so the name only shows if the app
			// converts the number before its lookup.
			Contacts.add("+32470999888", "Alice", 3, 5);
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-03-05 09:41");
			// The seconds set both the length of the AMR the server holds and the length the
			// screen shows, here 7s.
			VoiceMail vm = announce(host, "0470999888", date, 7);
			// Called before the screen opens so the create listener is already set; players.get(0)
			// below is the screen's player.
			List<MediaPlayer> players = playable(vm, 7);

			// without its AMR the screen downloads it, then plays it
			DetailActivity detail = open(vm);
			// The download runs off the main thread, so this polls for up to 15 seconds until the
			// file is saved and no API call is still running.
			assertTrue(host.waitFor(() -> vm.isReallySaved(app) && !ApiManager.getInstance(app).isCalling(), 15000));

			assertEquals("Alice", text(detail, R.id.txt_name));
			// The number is shown grouped, in international form.
			assertEquals("+32 470 99 98 88", text(detail, R.id.txt_number));
			// Day name, day, month and year are shown upper case.
			assertEquals("TUESDAY 05 MAR 2024", text(detail, R.id.txt_date));
			assertEquals("09:41", text(detail, R.id.txt_time));
			assertEquals("7s", text(detail, R.id.txt_length));
			// The 3 by 5 size proves the bitmap shown is the PNG the Contacts provider returned
			// for the contact's photo.
			Bitmap photo = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.img_contact)).getDrawable()).getBitmap();
			assertEquals(3, photo.getWidth());
			assertEquals(5, photo.getHeight());

			// playing marks the voicemail played
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			// The 700 ms idle above lets the screen's delayed start run; the first player created
			// is the one now playing.
			MediaPlayer player = players.get(0);
			assertTrue(player.isPlaying());
			// 7000 ms is the MediaInfo that playable registered for a seven-second AMR.
			assertEquals(7000, player.getDuration());
			// The row is read again from the repository, so this checks the stored flag and not
			// just the in-memory object.
			assertFalse(repo().find(vm.getId()).isNew());

			// pause, then seek to half way
			detail.findViewById(R.id.btn_play_pause).performClick();
			assertFalse(player.isPlaying());
			SeekBar seek = (SeekBar) detail.findViewById(R.id.prg_seek);
			// The listener is taken from the shadow so the drag can be replayed as the touch
			// callbacks would fire it.
			SeekBar.OnSeekBarChangeListener seeking = shadowOf(seek).getOnSeekBarChangeListener();
			seeking.onStartTrackingTouch(seek);
			seek.setProgress(50);
			seeking.onStopTrackingTouch(seek);
			shadowOf(Looper.getMainLooper()).idle();
			// Progress 50 out of 100 on a 7000 ms track seeks to 3500 ms.
			assertEquals(3500, player.getCurrentPosition());
			detail.findViewById(R.id.btn_play_pause).performClick();
			assertTrue(player.isPlaying());

			// speaker
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			// The state is read first because the test only checks that a tap flips it, whatever
			// it was before.
			boolean speaker = audio.isSpeakerphoneOn();
			detail.findViewById(R.id.btn_speaker).performClick();
			assertEquals(!speaker, audio.isSpeakerphoneOn());

			// call back
			detail.findViewById(R.id.txt_number).performClick();
			// The screen starts a dial intent, not a call, carrying a tel: URI in international
			// form.
			Intent dial = shadowOf(detail).getNextStartedActivity();
			assertEquals(Intent.ACTION_DIAL, dial.getAction());
			assertEquals("tel:+32470999888", dial.getDataString());
		}
	}

	@Test
	public void callersNotInContactsShowTheirNumberAndPrivateOnesAreNotCalledBack() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			// A number starting with 00 is shown in + form; the second voicemail's sender is the
			// string Unknown, which the screen shows as Private number.
			VoiceMail abroad = announce(host, "0031612345678", new Date(), 4);
			VoiceMail hidden = announce(host, "Unknown", new Date(), 4);
			DetailActivity detail = open(abroad);
			// With no contact match the name field shows Unknown, yet tapping the name still
			// dials.
			assertEquals("Unknown", text(detail, R.id.txt_name));
			assertEquals("+31 612 34 56 78", text(detail, R.id.txt_number));
			detail.findViewById(R.id.txt_name).performClick();
			assertEquals("tel:+31612345678", shadowOf(detail).getNextStartedActivity().getDataString());

			detail = open(hidden);
			assertEquals("Private number", text(detail, R.id.txt_number));
			detail.findViewById(R.id.txt_number).performClick();
			// No activity starts, so a private number cannot be dialled.
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
	}

	@Test
	public void aVoicemailDeliveredToTheOpenScreenStaysShownWhenItResumes() throws Exception {
		try (Host host = new Host("R")) {
			host.register();
			VoiceMail first = announce(host, "0470999888", new Date(), 4);
			VoiceMail second = announce(host, "0031612345678", new Date(), 4);
			ActivityController<DetailActivity> controller = detail(first);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", second.getId());
			// Pause, new intent, resume delivers a second id to the screen already open; the
			// screen must show the second voicemail after resuming, not the one it was opened
			// with.
			controller.pause().newIntent(intent).resume();
			assertEquals("+31 612 34 56 78", text(controller.get(), R.id.txt_number));
		}
	}

	@Test
	public void aSavedFaxOpensInAViewerAllowedToReadIt() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			VoiceMail fax = announce(host, "0470999888", new Date(), 1);
			fax.setIsPdf(true);
			// The row is flagged as PDF and saved before the screen opens, since the screen reads
			// the voicemail by id from the repository.
			repo().update(fax);
			File pdf = new File(fax.getFileLocation(app));
			// The directory may not exist yet; the file holds only a PDF header.
			pdf.getParentFile().mkdirs();
			Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
			DetailActivity detail = open(fax);
			detail.findViewById(R.id.btn_open_pdf).performClick();
			Intent view = shadowOf(detail).getNextStartedActivity();
			assertEquals("application/pdf", view.getType());
			// Exactly these two flags: read permission on the URI for the viewer, and a new task.
			assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, view.getFlags());
		}
	}

	@Test
	public void speakerRaisesTheCallVolumeAndLeavingRestoresBoth() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			VoiceMail vm = announce(host, "0470999888", new Date(), 4);
			AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
			// Call volume starts at 2 so a restore can be told apart from the maximum.
			audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
			int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			ActivityController<DetailActivity> controller = detail(vm);
			View speaker = controller.get().findViewById(R.id.btn_speaker);

			speaker.performClick();
			assertTrue(audio.isSpeakerphoneOn());
			// Speaker on raises the voice-call stream to its maximum; turning it off puts back the
			// 2 it found.
			assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			speaker.performClick();
			assertFalse(audio.isSpeakerphoneOn());
			assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			// leaving the screen puts back what it found
			speaker.performClick();
			// Speaker is on when the screen pauses, so the pause alone has to turn it off and
			// restore the volume.
			controller.pause();
			assertFalse(audio.isSpeakerphoneOn());
			assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		}
	}

	@Test
	public void playbackRestartsAfterTheEndAndARingingPhonePausesIt() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			VoiceMail vm = announce(host, "0470999888", new Date(), 2);
			// The AMR is on disk before the screen opens, so the screen plays it without a
			// download of its own.
			download(host, vm);
			List<MediaPlayer> players = playable(vm, 2);
			ActivityController<DetailActivity> controller = detail(vm);
			View play = controller.get().findViewById(R.id.btn_play_pause);
			SeekBar seek = (SeekBar) controller.get().findViewById(R.id.prg_seek);
			MediaPlayer player = players.get(0);

			// played to the end, the server has it as seen, and a tap plays it again from the start
			play.performClick();
			// The voicemail id parsed as a number is the message UID on the server; the Seen flag
			// is set by a background call, hence the wait.
			assertTrue(host.waitFor(() -> host.server.flags(Long.parseLong(vm.getId())).contains("\\Seen"), 15000));
			// 700 ms start delay plus the whole 2000 ms track plays it to the end, leaving the bar
			// at 100.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700 + 2000));
			assertFalse(player.isPlaying());
			assertEquals(100, seek.getProgress());
			play.performClick();
			// A tap after the end puts the bar back to 0 at once, before playback restarts.
			assertEquals(0, seek.getProgress());
			// Another 700 ms delay plus 1000 ms of playing gives a position of 1000 ms, half the
			// track.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700 + 1000));
			assertTrue(player.isPlaying());
			int position = player.getCurrentPosition();
			assertEquals(1000, position);

			// a call coming in pauses it, and back on the screen it goes on from where it was
			TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			// The call state change reaches the screen's telephony listener before this call
			// returns, so the pause is checked right away.
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertFalse(player.isPlaying());
			controller.pause().resume();
			shadowOf(Looper.getMainLooper()).idle();
			// The position saved at the ringing pause survives a pause and resume of the screen.
			assertEquals(position, player.getCurrentPosition());
		}
	}

	@Test
	public void leavingTheScreenStopsThePlaybackAndBackOnItACallStillPausesIt() throws Exception {
		try (Host host = new Host("R")) {
			Context app = host.register();
			VoiceMail vm = announce(host, "0470999888", new Date(), 4);
			download(host, vm);
			List<MediaPlayer> players = playable(vm, 4);
			ActivityController<DetailActivity> controller = detail(vm);
			View play = controller.get().findViewById(R.id.btn_play_pause);
			MediaPlayer player = players.get(0);

			// left before the sound begins, or while it plays, the voicemail falls silent
			play.performClick();
			// Pausing inside the 700 ms start delay must cancel the pending start, not only stop a
			// player that already plays.
			controller.pause();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			assertFalse(player.isPlaying());
			controller.resume();
			play.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			assertTrue(player.isPlaying());
			controller.pause();
			assertFalse(player.isPlaying());

			// back on the screen, a call coming in still pauses it
			controller.resume();
			play.performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
			assertTrue(player.isPlaying());
			TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
			assertFalse(player.isPlaying());

			// closing the screen ends its progress poller
			Thread poller = ReflectionHelpers.getField(controller.get(), "mPollThread");
			controller.pause().stop().destroy();
			// join waits at most 2 seconds; a poller still alive after that fails the test.
			poller.join(2000);
			assertFalse(poller.isAlive());
		}
	}

	// ---- helpers shared by this job's tests ----

	/** A registered account, stored as the app stores the operator's STATUS answer. */
	static VoiceMailRepo repo() {
		// The repository is fetched from the default database on every call rather than kept in a
		// field.
		return (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
	}

	/**
	 * A voicemail put on the server: the SMS centre's SYNC SMS adds it to the app, and it is made
	 * visible as the scheduler does when its sync is over (the AMR stays on the server).
	 */
	static VoiceMail announce(Host host, String from, Date date, int seconds) {
		// addVoicemail returns the new message's UID, turned into the string id the repository
		// finds the row by.
		String id = "" + host.server.addVoicemail(from, date, seconds, VvmServer.silentAmr(seconds));
		// The app adds the row on its own thread after the SYNC message, so this polls for up to 5
		// seconds.
		assertTrue(host.waitFor(() -> repo().find(id) != null, 5000));
		repo().makeAllVisible();
		PreferencesManager.getInstance(RuntimeEnvironment.getApplication()).setHasToSyncVoicemails(false);
		// The row is read again after makeAllVisible so the returned object carries the visible
		// state.
		return repo().find(id);
	}

	/** The app's own AMR download call. */
	static void download(Host host, VoiceMail vm) {
		Context app = RuntimeEnvironment.getApplication();
		DownloadAmr call = new DownloadAmr();
		// The call is given its voicemail before ApiManager runs it.
		call.setVoiceMail(vm);
		ApiManager.getInstance(app).makeCall(call);
		assertTrue(host.waitFor(() -> vm.isReallySaved(app) && !ApiManager.getInstance(app).isCalling(), 15000));
	}

	/**
	 * The voicemail's AMR as Robolectric's player knows it. The app plays a file descriptor, which
	 * the player names by identity; here it is named by the size of the file behind it.
	 */
	static List<MediaPlayer> playable(VoiceMail vm, int seconds) {
		// Each descriptor becomes a key built from its file's size, e.g. amr followed by the byte
		// count, so addMediaInfo can match it; a size that can't be read gives unreadable, for
		// which no media info is registered.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				return "amr " + new FileInputStream(fd).getChannel().size();
			} catch (IOException e) {
				return "unreadable";
			}
		});
		// Registers seconds times 1000 ms, e.g. 7000 for seven seconds, with no preparation delay,
		// under the key for the AMR size the server serves for that length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("amr " + VvmServer.silentAmr(seconds).length), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// The list fills as players are created, so callers read it only after the screen has made
		// its player; this listener replaces any set before.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	/** The detail screen, opened as the list opens it. */
	static DetailActivity open(VoiceMail vm) {
		return detail(vm).get();
	}

	static ActivityController<DetailActivity> detail(VoiceMail vm) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", vm.getId());
		// setup runs create, start, postCreate, resume and visible, so the returned screen is
		// fully shown.
		return Robolectric.buildActivity(DetailActivity.class, intent).setup();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The device's contacts, as far as the app reads them: a phone lookup and a contact's photo. */
	public static class Contacts extends ContentProvider {
		/**
		 * Robolectric builds the provider instance itself, so add hands the contact over through
		 * static fields.
		 */
		private static String sNumber, sName;
		private static byte[] sPhoto;

		static void add(String number, String name, int photoWidth, int photoHeight) {
			sNumber = number;
			sName = name;
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An empty ARGB bitmap of the asked size is compressed to PNG, so the decoded photo's
			// size can be checked.
			Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
			sPhoto = png.toByteArray();
			ProviderInfo info = new ProviderInfo();
			info.authority = ContactsContract.AUTHORITY;
			// Creating the provider under the contacts authority makes the app's resolver queries
			// for that authority reach this class.
			Robolectric.buildContentProvider(Contacts.class).create(info);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has the columns the app asked for; an unmatched URI returns it with no
			// rows, which the app sees as no contact.
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String> path = uri.getPathSegments();
			// The lookup matches only when the second path segment equals the stored number
			// exactly.
			if (path.get(0).equals("phone_lookup") && path.get(1).equals(sNumber)) {
				// Columns the app asks for that are not in this map are filled with null; the
				// contact id 7 is what the photo path below matches.
				Map<String, Object> contact = Map.of(ContactsContract.PhoneLookup.DISPLAY_NAME, sName,
						ContactsContract.PhoneLookup._ID, 7, ContactsContract.PhoneLookup.PHOTO_ID, 70);
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					row[i] = contact.get(projection[i]);
				}
				cursor.addRow(row);
			} else if (path.get(0).equals("contacts") && path.get(1).equals("7") && path.get(2).equals("photo")) {
				// The row holds one value, the PNG bytes made in add.
				cursor.addRow(new Object[] { sPhoto });
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			// Returns true so creating the provider succeeds.
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: inserts give null and deletes and updates report zero rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
