package be.obravia.kpng.visualvoicemail.Utils;

import android.util.Base64OutputStream;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base64-encodes into a NullOutputStream only to count the encoded bytes.
 */
public class Base64EncodeLengthStream extends Base64OutputStream {
	private NullOutputStream mOut;

	public Base64EncodeLengthStream(NullOutputStream out, int flags) {
		super(out, flags);
		mOut = out;
	}

	/**
	 * Encodes the stream the way GreetingsParser uploads a greeting: copied in, then closed, so
	 * the last partial group with its padding and line end is counted, as it is sent. Returns -1
	 * when the stream cannot be read.
	 */
	public long getEncodedLength(InputStream in) {
		try {
			ByteStreams.copy(in, this);
			close();
		} catch (IOException e) {
			return -1;
		}
		return mOut.getLength();
	}
}
