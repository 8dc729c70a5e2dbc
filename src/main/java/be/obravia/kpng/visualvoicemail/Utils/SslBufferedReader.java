package be.obravia.kpng.visualvoicemail.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * A BufferedReader whose ready() and readLine() consult a ThreadStreamReader: readiness comes from
 * it instead of from the buffer, and it is notified after each line is read.
 */
public class SslBufferedReader extends BufferedReader {
	private Reader mReader;
	private ThreadStreamReader mThreadedStreamReader;
	
	public SslBufferedReader(Reader in, ThreadStreamReader streamReader) {
		super(in);
		mThreadedStreamReader = streamReader;
		mReader = in;
	}

	public SslBufferedReader(Reader in, int size) {
		super(in, size);
		mReader = in;
	}
	
	@Override
	public boolean ready() throws IOException {
		return mThreadedStreamReader.ready();
	}
	
	@Override
	public String readLine() throws IOException {
		String	output = super.readLine();
		mThreadedStreamReader.newlinePulled();
		
		return output;
	}
}
