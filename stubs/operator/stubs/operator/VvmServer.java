// Stand-in for the operator's visual voicemail server: IMAP over TLS on loopback with DIGEST-MD5
// login, an INBOX of voicemails and a GREETINGS folder kept in memory, and the commands
// XCHANGE_TUI_PWD and XCLOSE_NUT, answered in the wording the app's calls and parsers read.
package stubs.operator;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

public class VvmServer {

	// The delimiter lines "--" + BOUNDARY are the 17 dashes the app's AMR parsers look for.
	private static final String BOUNDARY = "---------------";
	private static final String REALM = "localhost";

	/** One stored message: its header and body as sent to the app, and its flags. */
	public static class Mail {
		public final long uid;
		public final String header;
		public final String text;
		public final Set<String> flags = Collections.synchronizedSet(new LinkedHashSet<String>());
		public final String from;
		public final Date date;
		public final int duration;

		Mail(long uid, String header, String text, String from, Date date, int duration) {
			this.uid = uid;
			this.header = header;
			this.text = text;
			this.from = from;
			this.date = date;
			this.duration = duration;
		}

		/** The audio: every body line made only of Base64 characters, decoded. */
		public byte[] amr() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (String line : text.split("\r?\n")) {
				if (line.matches("[A-Za-z0-9+/=]+")) {
					out.writeBytes(Base64.getDecoder().decode(line));
				}
			}
			return out.toByteArray();
		}
	}

	private final String user;
	private final int port;
	private volatile String password;
	private volatile String pin;
	private volatile boolean nutClosed;
	private volatile String rejection = "NO authentication failure";
	private final List<Mail> inbox = new ArrayList<Mail>();
	private final List<Mail> greetings = new ArrayList<Mail>();
	private long nextInboxUid = 1;
	private long nextGreetingUid = 1;
	private Consumer<Mail> mailboxListener;
	private final X509Certificate cert;
	private final SSLContext serverContext;
	private ServerSocket serverSocket;

	public VvmServer(String user, String password, String pin, int port) throws Exception {
		this.user = user;
		this.password = password;
		this.pin = pin;
		this.port = port;

		// A fresh self-signed RSA certificate for CN=localhost with SAN DNS:localhost.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=" + REALM);
		AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
		long now = System.currentTimeMillis();
		V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
		tbs.setSerialNumber(new ASN1Integer(now));
		tbs.setSignature(algorithm);
		tbs.setIssuer(name);
		tbs.setSubject(name);
		tbs.setStartDate(new Time(new Date(now - 86400000L)));
		tbs.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
		tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		tbs.setExtensions(new Extensions(Extension.create(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.dNSName, REALM)))));
		TBSCertificate certificate = tbs.generateTBSCertificate();
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(certificate.getEncoded());
		byte[] der = new DERSequence(new ASN1Encodable[] { certificate, algorithm, new DERBitString(signature.sign()) }).getEncoded();
		cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("vvm", keys.getPrivate(), new char[0], new X509Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, new char[0]);
		serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
	}

	public void start() throws IOException {
		serverSocket = serverContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Thread session = new Thread(new Session(serverSocket.accept()), "vvm-session");
					session.setDaemon(true);
					session.start();
				}
			} catch (IOException e) {
				// socket closed by stop()
			}
		}, "vvm-server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() throws IOException {
		serverSocket.close();
	}

	public X509Certificate certificate() {
		return cert;
	}

	/** An SSLContext whose only trusted certificate is this server's. */
	public SSLContext clientContext() throws Exception {
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("vvm", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	/** An AMR-NB file of the given length made of NO_DATA frames (50 frames a second). */
	public static byte[] silentAmr(int seconds) {
		byte[] amr = Arrays.copyOf("#!AMR\n".getBytes(StandardCharsets.US_ASCII), 6 + seconds * 50);
		Arrays.fill(amr, 6, amr.length, (byte) 0x7C);
		return amr;
	}

	public long addVoicemail(String from, Date date, int durationSeconds, byte[] amr) {
		Mail mail;
		synchronized (this) {
			long uid = nextInboxUid++;
			String header = "From: " + from + "\r\nTo: " + user + "\r\nDate: " + rfcDate(date)
					+ "\r\nSubject: voice mail\r\nMessage-Context: voice-message\r\nContent-Duration: " + durationSeconds
					+ "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + BOUNDARY + "\"\r\n\r\n";
			mail = new Mail(uid, header, body("voicemail_" + uid + "_amr", amr), from, date, durationSeconds);
			inbox.add(mail);
		}
		Consumer<Mail> listener = mailboxListener;
		if (listener != null) {
			listener.accept(mail);
		}
		return mail.uid;
	}

	/** type is "normal-greeting" or "voice-signature"; on sets $CNS-Greeting-On. */
	public synchronized long addGreeting(String type, int durationSeconds, byte[] amr, boolean on) {
		long uid = nextGreetingUid++;
		Date date = new Date();
		String header = "From: " + user + "\r\nTo: " + user + "\r\nDate: " + rfcDate(date) + "\r\nSubject: greeting\r\nX-CNS-Greeting-Type: " + type
				+ "\r\nContent-Duration: " + durationSeconds + "\r\nMIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + BOUNDARY + "\"\r\n\r\n";
		Mail mail = new Mail(uid, header, body("greeting_" + uid + "_amr", amr), user, date, durationSeconds);
		if (on) {
			mail.flags.add("$CNS-Greeting-On");
		}
		greetings.add(mail);
		return uid;
	}

	private static String rfcDate(Date date) {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(date);
	}

	// A text part, then the audio part with the id the app checks in Content-Description; the
	// blank line after the Base64 ends the app's decoding loop.
	private static String body(String description, byte[] amr) {
		String delimiter = "--" + BOUNDARY + "\r\n";
		return delimiter + "Content-Type: text/plain; charset=us-ascii\r\n\r\nAudio message attached.\r\n"
				+ delimiter + "Content-Type: audio/amr\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=\""
				+ description + ".amr\"\r\nContent-Description: " + description + "\r\n\r\n"
				+ Base64.getMimeEncoder(76, new byte[] { '\r', '\n' }).encodeToString(amr) + "\r\n\r\n--" + BOUNDARY + "--\r\n";
	}

	public void setMailboxListener(Consumer<Mail> listener) {
		mailboxListener = listener;
	}

	public synchronized List<Mail> inbox() {
		return new ArrayList<Mail>(inbox);
	}

	public synchronized List<Mail> greetings() {
		return new ArrayList<Mail>(greetings);
	}

	/** The flags of an INBOX message, or null when there is no such uid. */
	public synchronized Set<String> flags(long uid) {
		for (Mail mail : inbox) {
			if (mail.uid == uid) {
				return new LinkedHashSet<String>(mail.flags);
			}
		}
		return null;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** The tagged reply to a wrong DIGEST-MD5 answer, e.g. "NO invalid credentials". */
	public void setRejection(String rejection) {
		this.rejection = rejection;
	}

	public String getPin() {
		return pin;
	}

	public boolean isNutClosed() {
		return nutClosed;
	}

	private static String hex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static String md5Hex(byte[] data) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(data));
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** True when set (e.g. "7", "3:*", "1,4:6") holds uid; "*" stands for max. */
	private static boolean inSet(String set, long uid, long max) {
		for (String part : set.split(",")) {
			String[] range = part.split(":");
			long a = range[0].equals("*") ? max : Long.parseLong(range[0]);
			long b = range.length == 1 ? a : range[1].equals("*") ? max : Long.parseLong(range[1]);
			if (uid >= Math.min(a, b) && uid <= Math.max(a, b)) {
				return true;
			}
		}
		return false;
	}

	private class Session implements Runnable {
		private final Socket socket;
		private InputStream in;
		private OutputStream out;
		private boolean authenticated;
		private List<Mail> selected;

		Session(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try (Socket s = socket) {
				in = new BufferedInputStream(s.getInputStream());
				out = s.getOutputStream();
				send("* OK IMAP4rev1 voicemail server ready");
				String line;
				while ((line = readLine()) != null) {
					String[] words = line.trim().split(" ", 3);
					// The app sends a bare line after each authentication reply; such lines are skipped.
					if (words[0].isEmpty()) {
						continue;
					}
					if (!command(words[0], words.length > 1 ? words[1].toUpperCase() : "", words.length > 2 ? words[2] : "")) {
						break;
					}
				}
			} catch (Exception e) {
				// connection ended
			}
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c == -1) {
					return line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
				}
				if (c != '\r') {
					line.write(c);
				}
			}
			return line.toString(StandardCharsets.UTF_8);
		}

		private void send(String... lines) throws IOException {
			out.write(utf8(String.join("\r\n", lines) + "\r\n"));
			out.flush();
		}

		private List<Mail> mailbox(String name) {
			name = name.replace("\"", "").trim();
			return name.equalsIgnoreCase("INBOX") ? inbox : name.equalsIgnoreCase("GREETINGS") ? greetings : null;
		}

		/** Handles one command; false ends the session. */
		private boolean command(String tag, String cmd, String args) throws Exception {
			if (cmd.equals("LOGOUT")) {
				send("* BYE logging out", tag + " OK LOGOUT completed");
				return false;
			}
			if (cmd.equals("AUTHENTICATE")) {
				authenticate(tag, args);
				return true;
			}
			if (!authenticated) {
				send(tag + " NO not authenticated");
				return true;
			}
			switch (cmd) {
			case "SELECT":
				List<Mail> box = mailbox(args);
				// A failed SELECT keeps whatever mailbox was chosen before, whereas IMAP (RFC
				// 3501) leaves the session with no mailbox selected.
				if (box == null) {
					send(tag + " NO no such mailbox");
					return true;
				}
				selected = box;
				synchronized (VvmServer.this) {
					// RECENT is always 0 and UIDVALIDITY always 1 here, while an IMAP server
					// counts recent messages and must change UIDVALIDITY whenever UIDs are
					// assigned anew.
					send("* " + box.size() + " EXISTS", "* 0 RECENT", "* FLAGS (\\Seen \\Deleted $CNS-Greeting-On)",
							"* OK [UIDVALIDITY 1] UIDs valid", tag + " OK [READ-WRITE] SELECT completed");
				}
				return true;
			case "UID":
				uid(tag, args.split(" ", 3));
				return true;
			case "APPEND":
				append(tag, args);
				return true;
			case "XCHANGE_TUI_PWD":
				changePin(tag, args);
				return true;
			case "XCLOSE_NUT":
				nutClosed = true;
				send(tag + " OK NUT closed");
				return true;
			// Commands not listed above, such as CAPABILITY, NOOP, LOGIN, EXPUNGE or CLOSE, get
			// BAD here, so messages flagged \Deleted are never removed, unlike IMAP, where EXPUNGE
			// and CLOSE remove them.
			default:
				send(tag + " BAD unknown command");
				return true;
			}
		}

		// DIGEST-MD5 as in RFC 2831: challenge, the client's response checked against the account,
		// rspauth, then the tagged result.
		private void authenticate(String tag, String mechanism) throws Exception {
			if (!mechanism.trim().equalsIgnoreCase("DIGEST-MD5")) {
				send(tag + " NO unsupported authentication mechanism");
				return;
			}
			byte[] random = new byte[16];
			new SecureRandom().nextBytes(random);
			String nonce = Base64.getEncoder().encodeToString(random).replaceAll("[^A-Za-z0-9]", "");
			send("+ " + Base64.getEncoder().encodeToString(utf8("realm=\"" + REALM + "\",nonce=\"" + nonce
					+ "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess")));
			Map<String, String> fields = new HashMap<String, String>();
			try {
				for (String field : new String(Base64.getDecoder().decode(readLine().trim()), StandardCharsets.UTF_8).split(",")) {
					int eq = field.indexOf('=');
					if (eq > 0) {
						fields.put(field.substring(0, eq).trim(), field.substring(eq + 1).replace("\"", ""));
					}
				}
			} catch (IllegalArgumentException e) {
				// not Base64: fails below
			}
			String uri = fields.getOrDefault("digest-uri", "");
			String kd = null;
			if (user.equals(fields.get("username")) && REALM.equals(fields.get("realm")) && nonce.equals(fields.get("nonce"))
					&& "auth".equals(fields.get("qop")) && uri.startsWith("imap/")) {
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(md5.digest(utf8(user + ":" + REALM + ":" + password)));
				// An authzid sent by the client is not appended to A1 here, unlike RFC 2831, which
				// appends it when present.
				md5.update(utf8(":" + nonce + ":" + fields.get("cnonce")));
				kd = hex(md5.digest()) + ":" + nonce + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":auth:";
				if (!md5Hex(utf8(kd + md5Hex(utf8("AUTHENTICATE:" + uri)))).equals(fields.get("response"))) {
					kd = null;
				}
			}
			if (kd == null) {
				send(tag + " " + rejection);
				return;
			}
			send("+ " + Base64.getEncoder().encodeToString(utf8("rspauth=" + md5Hex(utf8(kd + md5Hex(utf8(":" + uri)))))));
			readLine();
			authenticated = true;
			send(tag + " OK - success");
		}

		// UID SEARCH [set] ALL, UID FETCH set FLAGS|BODY.PEEK[HEADER]|BODY[TEXT], UID STORE set +FLAGS|-FLAGS|FLAGS (list)
		private void uid(String tag, String[] words) throws IOException {
			String sub = words[0].toUpperCase();
			// Only UID SEARCH, FETCH and STORE are handled, so IMAP's UID COPY gets BAD.
			if (selected == null || words.length < (sub.equals("SEARCH") ? 2 : 3) || !sub.matches("SEARCH|FETCH|STORE")) {
				send(tag + " BAD no mailbox selected or bad UID command");
				return;
			}
			List<String> lines = new ArrayList<String>();
			synchronized (VvmServer.this) {
				long max = selected.isEmpty() ? 0 : selected.get(selected.size() - 1).uid;
				// SEARCH takes only ALL or one UID set as its key, where IMAP allows any search
				// criteria.
				String set = sub.equals("SEARCH") && words[1].equalsIgnoreCase("ALL") ? "1:*" : words[1];
				StringBuilder search = new StringBuilder("* SEARCH");
				for (int i = 0; i < selected.size(); i++) {
					Mail mail = selected.get(i);
					if (!inSet(set, mail.uid, max)) {
						continue;
					}
					String fetch = "* " + (i + 1) + " FETCH (UID " + mail.uid;
					if (sub.equals("SEARCH")) {
						search.append(' ').append(mail.uid);
					} else if (sub.equals("FETCH") && words[2].equalsIgnoreCase("FLAGS")) {
						lines.add(fetch + " FLAGS (" + String.join(" ", mail.flags) + "))");
					} else if (sub.equals("FETCH") && words[2].toUpperCase().matches("BODY(\\.PEEK)?\\[(HEADER|TEXT)\\]")) {
						boolean header = words[2].toUpperCase().contains("HEADER");
						// Fetching BODY[TEXT] without PEEK leaves \Seen unset here, while IMAP
						// sets it on a non-PEEK BODY fetch.
						String content = header ? mail.header : mail.text;
						lines.add(fetch + " BODY[" + (header ? "HEADER" : "TEXT") + "] {" + utf8(content).length + "}\r\n" + content + ")");
					} else if (sub.equals("STORE")) {
						String[] store = words[2].split(" ", 2);
						String mode = store[0].toUpperCase();
						if (mode.startsWith("FLAGS")) {
							mail.flags.clear();
						}
						for (String flag : store[1].replaceAll("[()]", " ").trim().split("\\s+")) {
							if (flag.isEmpty()) {
								continue;
							}
							if (mode.startsWith("-")) {
								mail.flags.remove(flag);
							} else {
								mail.flags.add(flag);
							}
						}
						// An untagged FETCH is sent even for +FLAGS.SILENT and the other .SILENT
						// forms, which IMAP suppresses.
						lines.add(fetch + " FLAGS (" + String.join(" ", mail.flags) + "))");
					} else {
						send(tag + " BAD unsupported UID command");
						return;
					}
				}
				if (sub.equals("SEARCH")) {
					lines.add(search.toString());
				}
			}
			lines.add(tag + " OK " + sub + " completed");
			send(lines.toArray(new String[0]));
		}

		// APPEND mailbox {n}: "+ Ready", n bytes of message, the rest of the command line.
		private void append(String tag, String args) throws IOException {
			List<Mail> box = mailbox(args.split(" ")[0]);
			int size = Integer.parseInt(args.substring(args.lastIndexOf('{') + 1, args.lastIndexOf('}')));
			if (box == null) {
				send(tag + " NO [TRYCREATE] no such mailbox");
				return;
			}
			send("+ Ready for literal data");
			String message = new String(in.readNBytes(size), StandardCharsets.UTF_8);
			readLine();
			int end = message.indexOf("\r\n\r\n");
			end = end < 0 ? message.length() : end + 4;
			long uid;
			synchronized (VvmServer.this) {
				uid = box == inbox ? nextInboxUid++ : nextGreetingUid++;
				// Any flag list or date given with APPEND is ignored, so the message gets no flags
				// and the current time, where IMAP stores both.
				box.add(new Mail(uid, message.substring(0, end), message.substring(end), user, new Date(), 0));
			}
			send(tag + " OK [APPENDUID 1 " + uid + "] APPEND completed");
		}

		// XCHANGE_TUI_PWD PWD=new OLD_PWD=old
		private void changePin(String tag, String args) throws IOException {
			Map<String, String> fields = new HashMap<String, String>();
			for (String field : args.trim().split(" ")) {
				String[] pair = field.split("=", 2);
				fields.put(pair[0].toUpperCase(), pair.length > 1 ? pair[1] : "");
			}
			String newPin = fields.getOrDefault("PWD", "");
			String reply;
			if (!pin.equals(fields.get("OLD_PWD"))) {
				reply = "NO old password mismatch";
			} else if (!newPin.matches("[0-9]+")) {
				reply = "NO password contains invalid characters";
			} else if (isWeak(newPin)) {
				reply = "NO password too weak";
			} else {
				// The app keeps the new PIN as the account's password for its next logins.
				pin = newPin;
				password = newPin;
				reply = "OK password changed successfully";
			}
			send(tag + " " + reply);
		}
	}

	/** All one digit, or each digit one up (or one down) from the one before. */
	private static boolean isWeak(String digits) {
		boolean same = true, up = true, down = true;
		for (int i = 1; i < digits.length(); i++) {
			int step = digits.charAt(i) - digits.charAt(i - 1);
			same &= step == 0;
			up &= step == 1;
			down &= step == -1;
		}
		return same || up || down;
	}
}
