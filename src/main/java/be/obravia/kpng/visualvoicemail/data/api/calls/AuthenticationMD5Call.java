/*
 * Runs a DIGEST-MD5 login in two steps. First it sends the authenticate command and reads lines
 * until one holds the "+" challenge. Then it passes that line, with the configured user and
 * password, to AuthenticationManager and sends back the computed response. It then reads lines
 * until the outcome is clear, returning SUCCESS, FAILURE, or UNKNOWN when no response could be
 * computed.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.manager.AuthenticationManager;
import be.obravia.kpng.visualvoicemail.manager.ConfigManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/*
 * 
 * Authenticate with MD5 password.
 * 
 */
public class AuthenticationMD5Call extends BaseCall {

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        String loginCommand = "01 authenticate digest-md5";
        DebugLogger.getInstance().log("obravia_vvm_api", loginCommand);
        output.println(loginCommand);
        output.flush();
        // Waits up to the default 1600 ms, which is 16 polls of 100 ms, for the server's
        // challenge.
        blockingSleepUntilReadyOrTimeout(input, DEFAULT_TOTAL_SLEEP_MS);

        // Takes the first line, then keeps reading until a line contains "+" or no more data
        // arrives. If no "+" line comes, the last line read is still handed on as the challenge.
        String loginResp = input.readLine();
        while (!loginResp.contains("+") && isReadyDelayed(input)) {
            loginResp = input.readLine();
        }

        AuthenticationManager authenticator = new AuthenticationManager();

        // A null result means no digest could be built from the challenge line. That case leads to
        // UNKNOWN below without anything further being sent.
        String md5Response = authenticator.getMd5Response(loginResp, ConfigManager
                .getInstance(applicationContext).getConfig().mU,
                ConfigManager.getInstance(applicationContext).getConfig().mPw);
        DebugLogger.getInstance().log("obravia_vvm_api", md5Response);
        if (md5Response != null) {
            output.println(md5Response);
            output.flush();
            // The digest reply can take longer, so this waits up to 8000 ms, which is 80 polls of
            // 100 ms.
            blockingSleepUntilReadyOrTimeout(input, 8000);
            do {

                loginResp = input.readLine();
                // Writes an empty line after every line read, before that line is checked.
                output.println();
                DebugLogger.getInstance().log("obravia_vvm_api", "Login response" + loginResp);
                // Reads until a line holds "OK - success" (SUCCESS), or "failure" or the tagged
                // result of the command (FAILURE); readLine returning null at end of stream
                // throws here.
                if (loginResp.contains("OK - success")) {
                    return OmtpReturnCall.SUCCESS;
                }
            } while (!loginResp.contains("failure") && !loginResp.startsWith("01 "));
            return OmtpReturnCall.FAILURE;
        }
        else {
            DebugLogger.getInstance().log("obravia_vvm_api", "MD5 auth didn't get a response");
            // UNKNOWN, rather than FAILURE, marks that the server was never answered with
            // credentials.
            return OmtpReturnCall.UNKNOWN;
        }
    }

    @Override
    public void onNotCalled(Context applicationContext) {
    }
}
