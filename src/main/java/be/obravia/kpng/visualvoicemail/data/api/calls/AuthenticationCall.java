/*
 * Logs in to the voicemail server with a plain tagged LOGIN command that carries the configured
 * user and password, then reads the reply lines until the server goes quiet. It returns FAILURE if
 * any reply line contains "fail", and SUCCESS otherwise.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class AuthenticationCall extends BaseCall {

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        // The command is tagged "01" and ends in CRLF. The user and password are read from the
        // shared config on each use and placed unquoted, separated by single spaces.
        String loginCommand = "01 LOGIN "
                + ConfigManager.getInstance(applicationContext).getConfig().mU
                + " "
                + ConfigManager.getInstance(applicationContext).getConfig().mPw
                + "\r\n";
        // the password is masked in the log
        DebugLogger.getInstance().log("obravia_vvm_api", "01 LOGIN "
                + ConfigManager.getInstance(applicationContext).getConfig().mU
                + " ****");
        output.write(loginCommand);
        output.flush();
        // Waits up to 3200 ms, which is 32 polls of 100 ms, for the first reply byte before
        // reading starts.
        blockingSleepUntilReadyOrTimeout(input, 3200);

        String loginResp;
        // Drains every line that arrives within the isReadyDelayed window, about 1.5 s after each
        // line. SUCCESS therefore means only that no line contained "fail" before the stream went
        // quiet.
        while (isReadyDelayed(input)) {
            loginResp = input.readLine();
            DebugLogger.getInstance().log("obravia_vvm_api", loginResp);
            if (loginResp.contains("fail")) {
                return OmtpReturnCall.FAILURE;
            }
        }

        return OmtpReturnCall.SUCCESS;
    }

    @Override
    public void onNotCalled(Context applicationContext) {
    }

}
