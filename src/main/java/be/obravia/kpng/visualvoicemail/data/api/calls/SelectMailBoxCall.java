/*
 * Selects INBOX on the IMAP connection, then logs each reply line until the reader reports no more
 * data. The greeting calls run it in their finally blocks to put the session back on the inbox.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SelectMailBoxCall extends BaseCall
{
	@Override
	public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream os) throws IOException, InterruptedException
	{
		// Select mailbox
		out.println("02 SELECT INBOX");
        // Pushes the command out before waiting for its reply.
        out.flush();
        
        blockingSleepUntilReadyOrTimeout(in, 3200);

        while(isReadyDelayed(in))
        {
        	DebugLogger.getInstance().log("obravia_vvm_api", in.readLine());
        }
        DebugLogger.getInstance().log("obravia_vvm", "Selected mailbox");
        return OmtpRunnable.OmtpReturnCall.SUCCESS;
	}

	@Override
	public void onNotCalled(Context ctx) {
		
	}	

}
