/*
 * Checks VVMSms.parse on the operator's text SMS. A STATUS text becomes a StatusSms with the
 * account fields, and a SYNC text a SyncSMS with the new message's details. Text that is empty,
 * has an unknown prefix, has no colon or carries a bad value gives null.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.models.StatusSms;
import be.obravia.kpng.visualvoicemail.data.models.SyncSMS;
import be.obravia.kpng.visualvoicemail.data.models.VVMSms;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VVMSmsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void statusSmsGivesTheAccount() {
		StatusSms status = (StatusSms) VVMSms.parse("STATUS:st=R;rc=0;srv=1:vvm.example;ipt=443;u=0470;pw=secret;pw_len=4-8;g_len=60;vs_len=10", context);
		assertEquals(StatusSms.SubscriberStatus.SUBSCRIBER_READY, status.mSubscriberStatus);
		assertEquals(StatusSms.ReturnCode.SUCCESS, status.mReturnCode);
		assertEquals("vvm.example", status.mSrv);
		assertEquals("0470", status.mU);
		assertEquals("secret", status.mPw);
		// pw_len=4-8 is split at the dash into a minimum of 4 and a maximum of 8.
		assertEquals(4, status.mPw_min_length);
		assertEquals(8, status.mPw_max_length);
	}

	@Test
	public void syncSmsAnnouncesTheVoicemail() {
		SyncSMS sync = (SyncSMS) VVMSms.parse("SYNC:ev=NM;id=12;c=3;t=v;s=0470112233;dt=12/03/2014 14:05  +0100;l=7", context);
		assertEquals(SyncSMS.Event.NEW_MESSAGE, sync.mEvent);
		assertEquals("12", sync.mId);
		assertEquals(3, sync.mC);
		assertEquals("0470112233", sync.mS);
		assertEquals(Integer.valueOf(7), sync.mL);
		// dt is read day first with its +0100 offset, so 14:05 local is 13:05 UTC, epoch millis
		// 1394629500000.
		assertEquals(1394629500000L, sync.mDate.getTime());
		assertEquals(SyncSMS.Event.MAILBOX_UPDATE, ((SyncSMS) VVMSms.parse("SYNC:ev=MBU", context)).mEvent);
	}

	@Test
	public void malformedSmsIsRefused() {
		assertNull(VVMSms.parse("", context));
		assertNull(VVMSms.parse("Hello:st=R", context));
		// Each null case breaks a different rule: nothing at all, an unknown prefix, a missing
		// colon, and rc that is not a number.
		assertNull(VVMSms.parse("STATUS st=R", context));
		assertNull(VVMSms.parse("STATUS:st=R;rc=x", context));
	}
}
