// Stand-in for the operator's visual voicemail SMS centre: answers the app's STATUS, ACTIVATE and
// DEACTIVATE text SMS with a STATUS SMS for the VvmServer account, and sends a SYNC SMS when a
// voicemail arrives in the server's INBOX. Carrying the SMS to and from the app is the host's part.
package stubs.operator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

public class SmsCenter {

	private final VvmServer server;
	private final String senderNumber;
	private final String smsNumber;
	// Subscriber state as the app reads it: N (new, tutorial open) and R (ready) are active,
	// P (provisioned, not activated), U (unknown) and B (blocked) are not.
	private String state = "P";
	private volatile BiConsumer<String, String> deliverer;

	public SmsCenter(VvmServer server, String senderNumber, String smsNumber) {
		this.server = server;
		this.senderNumber = senderNumber;
		this.smsNumber = smsNumber;
		server.setMailboxListener(this::onNewVoicemail);
	}

	public synchronized void setState(String state) {
		this.state = state;
	}

	public synchronized String getState() {
		// XCLOSE_NUT on the server ends the new-user state.
		if (state.equals("N") && server.isNutClosed()) {
			state = "R";
		}
		return state;
	}

	/** Receives the SYNC SMS as (sender, body). */
	public void setDeliverer(BiConsumer<String, String> deliverer) {
		this.deliverer = deliverer;
	}

	/** Answers one text SMS from the app with the SMS to deliver back, each {sender, body}. */
	public synchronized List<String[]> onSmsFromApp(String destination, String body) {
		List<String[]> replies = new ArrayList<String[]>();
		if (!smsNumber.equals(destination)) {
			return replies;
		}
		String st = getState();
		switch (body.trim().toUpperCase(Locale.US)) {
		case "ACTIVATE":
			if (st.equals("P")) {
				state = server.isNutClosed() ? "R" : "N";
			}
			break;
		case "DEACTIVATE":
			if (st.equals("R") || st.equals("N")) {
				state = "P";
			}
			break;
		case "STATUS":
			break;
		default:
			return replies;
		}
		replies.add(new String[] { senderNumber, "STATUS:st=" + state + ";rc=0;srv=localhost;tui=" + senderNumber + ";dn=" + smsNumber
				+ ";ipt=443;u=" + server.getUser() + ";pw=" + server.getPassword() + ";pw_len=4-8;g_len=60;vs_len=10" });
		return replies;
	}

	private void onNewVoicemail(VvmServer.Mail mail) {
		String st = getState();
		BiConsumer<String, String> target = deliverer;
		if (target == null || !(st.equals("R") || st.equals("N"))) {
			return;
		}
		int unseen = 0;
		for (VvmServer.Mail m : server.inbox()) {
			if (!m.flags.contains("\\Seen") && !m.flags.contains("\\Deleted")) {
				unseen++;
			}
		}
		target.accept(senderNumber, "SYNC:ev=NM;id=" + mail.uid + ";c=" + unseen + ";t=v;s=" + mail.from + ";dt="
				+ new SimpleDateFormat("dd/MM/yyyy HH:mm  Z", Locale.US).format(mail.date) + ";l=" + mail.duration);
	}
}
