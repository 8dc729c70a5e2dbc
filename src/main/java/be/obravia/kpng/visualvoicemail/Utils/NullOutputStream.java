package be.obravia.kpng.visualvoicemail.Utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Discards everything written, while counting the bytes passed to the array write methods;
 * getLength() reads the count and reset() clears it.
 */
public class NullOutputStream extends OutputStream {
	private long mLength = 0;

	// Blackhole implementation
	@Override
	public void write(int b) throws IOException {
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		// counted by write(byte[], int, int), which the superclass delegates to
		super.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		// The superclass checks bounds and calls write(int) per byte, which drops it; the count is
		// added only after that succeeds.
		super.write(buffer, offset, count);
		mLength += count;
	}
	
	public long getLength() {
		return mLength;
	}

	public void reset() {
		mLength = 0;
	}
}
