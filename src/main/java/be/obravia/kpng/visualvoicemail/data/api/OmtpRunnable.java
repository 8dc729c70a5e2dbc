package be.obravia.kpng.visualvoicemail.data.api;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This is an interface that is used to perform actions with the omtp protocol. It makes
 * calls like authentication, selecting the mailbox, logout, ...
 * 
 * This interface is used to make it simply to build a list of waiting calls and for example
 * perform all calls in the list.
 * 
 * 
 */
public interface OmtpRunnable
{
	
	/**
	 * UNKNOWN is the result that ApiManager handles like a timeout and does not count as a failed
	 * login.
	 */
	static enum OmtpReturnCall { SUCCESS, FAILURE, UNKNOWN }
	
	public static final String TAG = "obravia_vvm_api";
	
	/**
	 * Called when we tried to call but were unable to, this notifies the callback so
	 * it can be marked as an incomplete action
	 */
	public void onNotCalled (Context context);
	
	/**
	 * Called BY the ApiManager to run an item with the OMTP protocol. Extend this
	 * class to perform your own custom calls
	 */
	public OmtpReturnCall run (Context context, PrintWriter out, BufferedReader in, OutputStream outputStream) throws IOException, InterruptedException;
	
}
