/*
 * Sends the IMAP LOGOUT command on the open connection and waits for the server to start
 * answering. It then reads and discards whatever the server sends, and reports SUCCESS whatever
 * the reply was.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class LogoutCall extends BaseCall
{
    @Override
    public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream os) throws IOException, InterruptedException
    {
        // Logout
        out.println("99 LOGOUT");

        blockingSleepUntilReadyOrTimeout(in);

        // Drains the logout reply so no leftover lines stay in the reader.
        while(isReadyDelayed(in))
        {
            in.readLine();
        }

        return OmtpRunnable.OmtpReturnCall.SUCCESS;
    }

    @Override
    public void onNotCalled(Context ctx) {

    }
}
