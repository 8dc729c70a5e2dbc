package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.model.VoiceMail;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.data.database.repos.VoiceMailRepo;

import com.obravia.android.core.data.orm.util.Order;
import com.obravia.android.core.data.orm.util.OrderBy;
import com.obravia.android.core.util.ISO8601Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrmTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	private static VoiceMail voiceMail(String uid, long date) {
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

		List<VoiceMail> byDate = repo.findAll(OrderBy.create("Date", Order.DESC));
		assertEquals("3", byDate.get(0).getId());
		assertEquals("9", byDate.get(2).getId());
		assertEquals(1000000L, byDate.get(2).getRealDate().getTime());
		assertEquals(9, repo.getHighestUID());

		VoiceMail played = repo.find("5");
		played.setNew(false);
		repo.update(played);
		assertFalse(repo.find("5").isNew());
		assertTrue(repo.find("3").isNew());
		assertEquals(3, repo.findAll().size());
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
		assertFalse("null".equals(stored.getId()));
	}
}
