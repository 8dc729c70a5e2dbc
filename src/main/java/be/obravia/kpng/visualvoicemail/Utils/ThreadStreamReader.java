package be.obravia.kpng.visualvoicemail.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Copies one stream byte by byte into a pipe on its own thread, counting newlines so callers can
 * tell when a full line is waiting.
 */
public class ThreadStreamReader implements Runnable {

	private static final String TAG = "obravia_vvm_threaded_reader";
	private PipedOutputStream src = new PipedOutputStream();
	private int mNewlineCount = 0;

	private PipedInputStream pipedStream = new PipedInputStream();
	
	private InputStream toReadFrom; 

	/**
	 * bufferSize is not used; the pipe keeps its default buffer size.
	 */
	public ThreadStreamReader(int bufferSize, InputStream toReadFrom) throws IOException {
		this.toReadFrom = toReadFrom;

		pipedStream.connect(src);
	}

	@Override
	public void run() {
		try {
			while (true) {
				int br = toReadFrom.read();
				// The newline is counted before it is written, so ready() can turn true just
				// before the byte reaches the pipe.
				if (br == (int) '\n') {
					mNewlineCount++;
				}

				// End of input stops the copy but leaves the pipe open; only an exception closes
				// it here.
				if (br == -1) {
					break;
				} else {
					src.write(br);
				}
			}
		} catch (Exception e) {
			DebugLogger.getInstance().log(TAG, e.getMessage());
			try {
				pipedStream.close();
			} catch (Exception e1) {
				DebugLogger.getInstance().log(TAG, e.getMessage());
			}
		}
	}

	public InputStream getInputStream() {
		return pipedStream;
	}

	public Boolean ready() {
		return mNewlineCount > 0;
	}

	/**
	 * Callers must call this once per newline they read, or ready() stays true.
	 */
	public void newlinePulled() {
		mNewlineCount--;
	}

	public void close() {
		try {
			pipedStream.close();
		} catch (Exception e) {}

		try {
			toReadFrom.close();
		} catch (Exception e) {}
	}
}
