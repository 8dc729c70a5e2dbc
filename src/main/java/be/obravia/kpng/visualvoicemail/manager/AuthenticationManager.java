/*
 * Builds the Base64-encoded reply to a Base64 MD5 digest challenge. getMd5Response decodes the
 * challenge, pulls out realm, nonce and qop, creates a random client nonce with getCnonce, and
 * chains three MD5 digests through the shared md5 field to form the response value. toHex turns
 * each digest and the random nonce bytes into lowercase hex. Any exception along the way is logged
 * and gives a null result.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.util.Base64;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.http.impl.auth.UnsupportedDigestAlgorithmException;
import org.apache.http.util.EncodingUtils;

public class AuthenticationManager {

	private final char HEXADECIMAL[] = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Overwritten by every getCnonce call, so it holds the nonce of the latest response only.
	 */
	private String cnonce;
	private MessageDigest md5;

	private static final String charset = "UTF-8";

	/**
	 * Not thread-safe on one instance, because the md5 and cnonce fields are replaced on each
	 * call.
	 */
	public String getMd5Response(String serverChallenge, String username,
			String pass) {
		try {
			// Drops the first character and surrounding whitespace, leaving only the Base64 text
			// to decode.
			String challenge = serverChallenge.substring(1).trim();

			// A comma inside a quoted value is not supported
			String realm = "", nonce = "", qop = "";
			String par_realm = "", par_nonce = "", par_qop = "";
			String[] parts;
			String nc = "00000001";

			// Decode Challenge
			challenge = new String(Base64.decode(challenge.getBytes(charset),
					Base64.DEFAULT));
			String uri = "imap/voicemail.example";
			parts = challenge.split(",");

			for (int i = 0, num = parts.length; i < num; i++) {
				if (parts[i].startsWith("realm=")) {
					// Starts at 7 to skip "realm=" plus its opening quote and stops one short to
					// drop the closing quote: realm="abc" yields abc. Nonce uses the same offsets.
					par_realm = parts[i].substring(7, parts[i].length() - 1);
				} else if (parts[i].startsWith("nonce=")) {
					par_nonce = parts[i].substring(7, parts[i].length() - 1);
				} else if (parts[i].startsWith("qop=")) {
					// qop= is four characters, so 5 skips the opening quote: qop="auth" yields
					// auth. An unquoted value would lose real characters.
					par_qop = parts[i].substring(5, parts[i].length() - 1);
				} else if (parts[i].startsWith("algorithm=")) {
					parts[i].substring(10, parts[i].length());
				}
			}

			realm = par_realm;
			nonce = par_nonce;
			qop = par_qop;

			try {
				this.md5 = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException ex) {
				throw new IOException(ex.toString());
			}
			StringBuffer result = new StringBuffer();

			String cnonce = getCnonce();
			// MessageDigest resets after each digest call, so the raw 16-byte MD5 of
			// user:realm:pass starts a fresh hash, which is then extended with ":nonce:cnonce"
			// before the hex digest becomes ha1.
			md5.update(md5.digest((username + ":" + realm + ":" + pass)
					.getBytes(charset)));
			md5.update((":" + nonce + ":" + cnonce).getBytes(charset));
			String ha1 = toHex(md5.digest());
			// Everything the final hash needs before ha2, in the order ha1:nonce:nc:cnonce:qop:
			// with nc fixed at 00000001.
			String clientResponse = ha1 + ":" + nonce + ":" + nc + ":" + cnonce
					+ ":" + qop + ":";
			DebugLogger.getInstance().log("example_vvm",
					"Client response = " + clientResponse);

			// Runs on the digest that was reset by the ha1 digest call, so ha2 is MD5 of
			// "AUTHENTICATE:" plus the uri alone.
			md5.update(("AUTHENTICATE:" + uri).getBytes(charset));
			String ha2 = toHex(md5.digest());

			// The final response is hex MD5 of clientResponse joined with ha2; it is only taken by
			// the digest call inside the result string below.
			md5.update((clientResponse + ha2).getBytes(charset));

			result.append("username=\"" + username + "\"");
			result.append(",realm=\"" + realm + "\"");
			result.append(",qop=" + qop);
			result.append(",nc=" + nc);
			result.append(",nonce=\"" + nonce + "\"");
			result.append(",cnonce=\"" + cnonce + "\"");
			result.append(",digest-uri=\"" + uri + "\"");

			result.append(",response=" + toHex(md5.digest()));

			DebugLogger.getInstance()
					.log("example_vvm", "result = " + result.toString());
			// NO_WRAP keeps the encoded reply on one line with no line breaks.
			return Base64.encodeToString(result.toString().getBytes(charset),
					Base64.NO_WRAP);
		} catch (Exception e) {
			DebugLogger.getInstance().log("example_vvm", e.getMessage());
			return null;
		}
	}

	private String getCnonce() {
		this.cnonce = createCnonce();
		return this.cnonce;
	}

	/**
	 * Sixteen random bytes become a 32-character hex string.
	 */
	public String createCnonce() {
		byte[] randomBytes = new byte[16];
		new SecureRandom().nextBytes(randomBytes);
		return toHex(randomBytes);
	}

	private MessageDigest createMessageDigest(final String digAlg)
			throws UnsupportedDigestAlgorithmException {
		try {
			return MessageDigest.getInstance(digAlg);
		} catch (final Exception e) {
			throw new UnsupportedDigestAlgorithmException(
					"Unsupported algorithm in HTTP Digest authentication: "
							+ digAlg);
		}
	}

	/**
	 * Each byte gives two chars, high nibble first: 0xA7 has high 10 and low 7, giving "a7".
	 * Masking with 0x0f and 0xf0 keeps negative bytes inside the 0 to 15 table range.
	 */
	private String toHex(final byte binaryData[]) {
		char buffer[] = new char[binaryData.length * 2];
		int bindx = 0;
		for (int index = 0; index < binaryData.length; index++) {
			int low = (binaryData[index] & 0x0f);
			int high = ((binaryData[index] & 0xf0) >> 4);
			buffer[bindx++] = HEXADECIMAL[high];
			buffer[bindx++] = HEXADECIMAL[low];
		}
		return new String(buffer);
	}
}
