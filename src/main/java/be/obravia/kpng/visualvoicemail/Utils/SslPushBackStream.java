/*
 * Adds nothing to PushbackInputStream; both constructors pass their arguments straight to it.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import java.io.InputStream;
import java.io.PushbackInputStream;

public class SslPushBackStream extends PushbackInputStream {
	
	public SslPushBackStream(InputStream in) {
		super(in);
	}
	
	public SslPushBackStream(InputStream in, int size) {
		super(in, size);
	}
	
}
