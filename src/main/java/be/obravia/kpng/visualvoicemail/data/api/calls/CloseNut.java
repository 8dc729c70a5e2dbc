/*
 * Sends the CNS3 XCLOSE_NUT command, logs every reply line until the server goes quiet, and always
 * returns SUCCESS.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class CloseNut extends BaseCall {

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        output.println("CNS3 XCLOSE_NUT");
        // Uses the default first-reply wait of 1600 ms.
        blockingSleepUntilReadyOrTimeout(input);
        // Reply lines are only logged, never parsed, so the outcome has no effect on the return
        // value.
        while (isReadyDelayed(input)) {
            DebugLogger.getInstance().log("obravia_vvm_api", input.readLine());
        }
        return OmtpReturnCall.SUCCESS;
    }

    @Override
    public void onNotCalled(Context applicationContext) {

    }

}
