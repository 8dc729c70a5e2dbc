/*
 * Robolectric tests of the ORM that the app's database is built on. They check that VoiceMail and
 * Greeting rows are stored, found, ordered and updated. They also check that a duplicate uid
 * fails, and that a failed batch insert, update or flush rolls back, leaves no transaction open
 * and reports the error by throwing. A Note entity declared here covers a boxed generated id and a
 * column type that has no serializer. Each test takes its repository from
 * DatabaseManager.getDefaultDB(). tearDown clears static fields such as sDefaultDB, so the next
 * test does not reuse this test's database manager.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import com.obravia.android.core.data.orm.annotation.Column;
import com.obravia.android.core.data.orm.annotation.Entity;
import com.obravia.android.core.data.orm.annotation.PrimaryKey;
import com.obravia.android.core.data.orm.base.BaseDatabaseManager;
import com.obravia.android.core.data.orm.base.BaseEntity;
import com.obravia.android.core.data.orm.base.BaseRepository;
import com.obravia.android.core.data.orm.util.BatchJob;
import com.obravia.android.core.data.orm.util.BatchStreamJob;
import com.obravia.android.core.data.orm.util.Order;
import com.obravia.android.core.data.orm.util.OrderBy;
import com.obravia.android.core.util.ISO8601Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrmTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	private static VoiceMail voiceMail(String uid, long date) {
		// A voicemail with the given uid and date in milliseconds, 7 seconds long, new and not
		// deleted. Its sender is built from the uid.
		VoiceMail voiceMail = new VoiceMail();
		voiceMail.setId(uid);
		voiceMail.setFromWho("0470" + uid);
		voiceMail.setDate(new ISO8601Date(date));
		voiceMail.setDuration(7);
		voiceMail.setNew(true);
		voiceMail.setDeleted(false);
		return voiceMail;
	}

	@Test
	public void voiceMailsAreStoredFoundOrderedAndUpdated() {
		VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		repo.add(voiceMail("3", 3000000L));
		repo.add(voiceMail("9", 1000000L));
		repo.add(voiceMail("5", 2000000L));

		// Newest first: 3,000,000 for uid 3, then 2,000,000 for uid 5, then 1,000,000 for uid 9.
		List<VoiceMail> byDate = repo.findAll(OrderBy.create("Date", Order.DESC));
		assertEquals("3", byDate.get(0).getId());
		assertEquals("9", byDate.get(2).getId());
		assertEquals(1000000L, byDate.get(2).getRealDate().getTime());
		// Uid 9 is the highest, though it was stored second and has the oldest date.
		assertEquals(9, repo.getHighestUID());

		VoiceMail played = repo.find("5");
		played.setNew(false);
		repo.update(played);
		assertFalse(repo.find("5").isNew());
		assertTrue(repo.find("3").isNew());
		assertEquals(3, repo.findAll().size());
	}

	@Test
	public void addingAStoredVoiceMailAgainFails() {
		VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		repo.add(voiceMail("3", 3000000L));
		// The uid is the key, so storing uid 3 again fails even with a different date.
		assertThrows(SQLException.class, () -> repo.add(voiceMail("3", 1000000L)));
	}

	@Test
	public void voiceMailsAreReadFromANarrowedCursorAndThenAFullOne() {
		VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		repo.add(voiceMail("3", 3000000L));
		// The cursor holds only the Duration and _id columns, and the duration is still read.
		VoiceMail narrowed = repo.getObjectListFromCursor(repo.cursorFindAll(Arrays.asList("Duration", "_id"))).get(0);
		assertEquals(7, narrowed.getDuration());

		// A full read after the narrowed one still gets every field, the id and the date included.
		VoiceMail full = repo.findAll().get(0);
		assertEquals("3", full.getId());
		assertEquals(7, full.getDuration());
		assertEquals(3000000L, full.getRealDate().getTime());
	}

	@Test
	public void greetingsGetTheirIdAndAreRead() {
		GreetingsRepo repo = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
		Greeting greeting = new Greeting();
		greeting.setName("Office");
		greeting.setServerId("4");
		greeting.setDurationS(12);
		repo.add(greeting);

		Greeting stored = repo.findAll().get(0);
		assertEquals("Office", stored.getName());
		assertEquals("4", stored.getServerId());
		assertEquals(Integer.valueOf(12), stored.getDurationS());
		// The stored greeting carries an id, not the text "null".
		assertFalse("null".equals(stored.getId()));
	}

	@Test
	public void failedBatchesEndTheirTransactionAndSaySo() {
		VoiceMailRepo repo = (VoiceMailRepo) DatabaseManager.getDefaultDB().getRepository(VoiceMail.class);
		SQLiteDatabase db = DatabaseManager.getDefaultDB().getDatabase();
		repo.add(voiceMail("3", 3000000L));
		// the second row is stored already: the batch is rolled back
		List<ContentValues> rows = Arrays.asList(repo.getContentValuesFromObject(voiceMail("4", 1L)),
				repo.getContentValuesFromObject(voiceMail("3", 1L)));
		// The first row of the batch is new and the second collides with uid 3.
		assertThrows(SQLiteConstraintException.class, () -> repo.batchInsert(rows, false));
		assertFalse(db.inTransaction());
		// Row 4 was inserted before the failure but is gone, so the whole batch was undone.
		assertFalse(repo.exists("4"));

		// a greeting never stored has no id to update by
		GreetingsRepo greetings = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);
		assertThrows(IllegalArgumentException.class, () -> greetings.batchUpdate(
				Collections.singletonList(greetings.getContentValuesFromObject(new Greeting())), false));
		assertFalse(db.inTransaction());

		// a flush that fails says so, writes nothing and keeps the rows
		BatchJob<VoiceMail> job = repo.createBatchJob(BatchJob.UPDATE_OR_INSERT, false);
		// Two rows with the same uid 7 make the flush collide with itself.
		job.add(Arrays.asList(voiceMail("7", 1L), voiceMail("7", 2L)));
		assertThrows(SQLiteConstraintException.class, job::flush);
		assertFalse(db.inTransaction());
		assertFalse(repo.exists("7"));
		assertEquals(2, job.getSize());

		// a stream that never opened is closed
		repo.createBatchStreamJob(BatchStreamJob.INSERT).closeStream();
		// Only the row stored at the start is present after all the failures above.
		assertEquals(1, repo.findAll().size());
	}

	/** Not one of the app's: a boxed generated id, and last in its columns a type with no serializer. */
	@Entity(name = "Note", repositoryClass = NoteRepo.class)
	public static class Note implements BaseEntity {
		/**
		 * The id is filled in on add, so it is null until then.
		 */
		@PrimaryKey(generate = true)
		@Column
		Integer id;
		@Column
		String title = "";
		@Column
		Date seen = new Date();

		@Override
		public String getId() {
			// Before add this returns the text "null", because a null Integer is concatenated.
			return "" + id;
		}
	}

	public static class NoteRepo extends BaseRepository<Note> {
		public NoteRepo(BaseDatabaseManager databaseManager) {
			super(databaseManager);
		}
	}

	@Test
	public void anEntityWithABoxedIdAndAColumnOfUnknownTypeIsStored() {
		NoteRepo repo = (NoteRepo) DatabaseManager.getDefaultDB().getRepository(Note.class);
		Note note = new Note();
		repo.add(note);
		// The first generated id is written back into the object's field.
		assertEquals(Integer.valueOf(1), note.id);

		// A second Note goes in through a batch, and the first is then updated by its generated
		// id. The count of 2 shows that the update added no row.
		repo.batchInsert(Collections.singletonList(repo.getContentValuesFromObject(new Note())), false);
		repo.batchUpdate(Collections.singletonList(repo.getContentValuesFromObject(note)), false);
		assertEquals(2, repo.findAll().size());
	}
}
