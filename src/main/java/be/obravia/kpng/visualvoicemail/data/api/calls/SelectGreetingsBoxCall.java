/*
 * Selects the Greetings mailbox on the IMAP connection so that later greeting commands act on it,
 * logging the command and each reply line it reads. SyncGreetingsCall and UpdateDirtyGreetingsCall
 * run it before their greeting work.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class SelectGreetingsBoxCall extends BaseCall {

    @Override
    public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream os) throws IOException, InterruptedException {
        // Select greetings box
        String select = "03 SELECT Greetings";
        DebugLogger.getInstance().log("obravia_vvm_api", select);

        out.println(select);
        // Flushing sends the command before the wait, so the reply can actually arrive.
        out.flush();

        blockingSleepUntilReadyOrTimeout(in, 3200);

        // Reads only while in.ready() reports buffered input, so the loop ends at the first moment
        // nothing is buffered.
        while (in.ready()) {
            DebugLogger.getInstance().log("obravia_vvm_api", in.readLine());
        }
        return OmtpRunnable.OmtpReturnCall.SUCCESS;
    }

    @Override
    public void onNotCalled(Context ctx) {

    }
}
