/*
 * Asks the server to change the voicemail PIN by sending the old and new values in a CNS1
 * XCHANGE_TUI_PWD command. Each reply line is turned into a ChangePasswordResult and sent to the
 * registered listener. Callers must set both passwords, and the listener if they want the result,
 * before run.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class ChangePinCode extends BaseCall {

    /**
     * Sent as OLD_PWD; it stays null if setOldPass is never called.
     */
    private String mOldPass;

    /**
     * Sent as PWD; it stays null if setNewPass is never called.
     */
    private String mNewPass;

    /**
     * The only channel for the outcome, since run does not reflect it.
     */
    private OnPassChangedListener mListener;

    @Override
    public OmtpReturnCall run(Context applicationContext, PrintWriter output,
            BufferedReader input, OutputStream outputStream) throws IOException,
            InterruptedException {
        output.println("CNS1 XCHANGE_TUI_PWD PWD=" + mNewPass + " OLD_PWD=" + mOldPass);
        blockingSleepUntilReadyOrTimeout(input, DEFAULT_TOTAL_SLEEP_MS);
        // Every non-null line drained here fires the listener once, so a reply of several lines
        // gives several callbacks. The checks run in order: "CNS1 OK" gives SUCCESS, then "weak",
        // "mismatch" and "invalid" are tried. For example, a line holding only "weak" gives WEAK,
        // and a line matching none of them gives SYSTEM_ERROR.
        while (isReadyDelayed(input)) {
            String line = input.readLine();
            if (line != null) {
                DebugLogger.getInstance().log("obravia_vvm_api", line);
                if (line.contains("CNS1 OK")) {
                    fireListener(ChangePasswordResult.SUCCESS);
                }
                else if (line.contains("weak")) {
                    fireListener(ChangePasswordResult.WEAK);
                }
                else if (line.contains("mismatch")) {
                    fireListener(ChangePasswordResult.MISMATCH);
                }
                else if (line.contains("invalid")) {
                    fireListener(ChangePasswordResult.ILLEGAL_CHARS);
                }
                else {
                    fireListener(ChangePasswordResult.SYSTEM_ERROR);
                }
            }
        }
        // Returns SUCCESS whatever the server said. Only the listener tells whether the PIN
        // actually changed.
        return OmtpReturnCall.SUCCESS;
    }

    public static enum ChangePasswordResult {
        SUCCESS, WEAK, MISMATCH, ILLEGAL_CHARS, SYSTEM_ERROR
    };

    public interface OnPassChangedListener {
        public void onPassChanged(ChangePasswordResult result);
    }

    private void fireListener(ChangePasswordResult result) {
        // With no listener set, the results are dropped without notice.
        if (mListener != null) {
            mListener.onPassChanged(result);
        }
    }

    public void setOldPass(String oldPass) {
        this.mOldPass = oldPass;
    }

    public void setNewPass(String newPass) {
        this.mNewPass = newPass;
    }

    public void setOnPassChangedListener(OnPassChangedListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onNotCalled(Context applicationContext) {
    }

}
