/*
 * Copies a source stream byte by byte into a pipe on whichever thread runs it, so another thread
 * can read the same bytes from the read end given by getInputStream. Each newline copied raises a
 * shared counter. ready reports that a line is buffered while the counter is positive, and callers
 * call newlinePulled after consuming one line to lower it.
 */
package be.obravia.kpng.visualvoicemail.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadStreamReader implements Runnable {

	private static final String TAG = "obravia_vvm_threaded_reader";
	private PipedOutputStream src = new PipedOutputStream();
	private final AtomicInteger mNewlineCount = new AtomicInteger();

	private PipedInputStream pipedStream = new PipedInputStream();
	
	private InputStream toReadFrom; 

	public ThreadStreamReader(int bufferSize, InputStream toReadFrom) throws IOException {
		this.toReadFrom = toReadFrom;

		pipedStream.connect(src);
	}

	@Override
	public void run() {
		try {
			while (true) {
				// read blocks until a byte arrives, and a newline is counted before it is written,
				// so ready can turn true just before that byte reaches the pipe.
				int br = toReadFrom.read();
				if (br == '\n') {
					mNewlineCount.incrementAndGet();
				}

				// End of input stops the copy and closes the write end, so the reader gets end of
				// stream once the pipe is drained.
				if (br == -1) {
					src.close();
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
		return mNewlineCount.get() > 0;
	}

	public void newlinePulled() {
		mNewlineCount.decrementAndGet();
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
