/*
 * Pushes locally changed greetings to the server. After selecting the Greetings mailbox and
 * draining its reply, it walks every dirty greeting. A selected one is uploaded first and then has
 * its flags stored, while any other only has its flags stored. A greeting is marked clean and
 * saved only once its flag store succeeds. The finally block reselects INBOX and tells the
 * listener whether any greeting was cleaned.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.manager.GreetingsParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

public class UpdateDirtyGreetingsCall extends BaseCall {

    /**
     * Optional callback; when it is null, completion simply goes unreported.
     */
    private onCompleteListener mCompleteListener;

    @Override
    public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream os) throws IOException, InterruptedException {

        // Turns true once any greeting's flags are stored. It stays false if nothing was dirty or
        // every store failed.
        Boolean result = false;

        try {
            // Select greetings box
            SelectGreetingsBoxCall selectCall = new SelectGreetingsBoxCall();
            selectCall.run(ctx, out, in, os);

            GreetingsRepo greetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);

            while (isReadyDelayed(in)) {
                DebugLogger.getInstance().log("obravia_vvm_api", in.readLine());
            }

            List<Greeting> all = greetingsRepo.findAll();

            for (Greeting greeting : all) {
                if (greeting.isDirty()) {
                    if (greeting.IsSelected()) {
                        Greeting updated = GreetingsParser.getInstance().uploadGreeting(ctx, greeting, out, in, os);

                        // A null upload result skips the flag store and leaves the greeting dirty,
                        // so a later run still picks it up.
                        if (updated != null) {
                            greetingsRepo.update(greeting);
                            if (GreetingsParser.getInstance().storeNewFlags(out, in, greeting)) {
                                greeting.setIsDirty(false);
                                greetingsRepo.update(greeting);
                                result = true;
                            }
                        }
                    } else {
                        if (GreetingsParser.getInstance().storeNewFlags(out, in, greeting)) {
                            greeting.setIsDirty(false);
                            greetingsRepo.update(greeting);
                            result = true;
                        }
                    }
                }
            }

        } catch (Exception ex) {

        } finally {
            SelectMailBoxCall selectCall = new SelectMailBoxCall();
            selectCall.run(ctx, out, in, os);
            fireCompleteListener(result);
        }
        return OmtpRunnable.OmtpReturnCall.SUCCESS;
    }

    @Override
    public void onNotCalled(Context ctx) {
        // Reports false when the call is skipped, so the listener gets an answer in this case too.
        fireCompleteListener(false);
    }

    private void fireCompleteListener(Boolean value)
    {
        if(mCompleteListener != null)
        {
            mCompleteListener.onCompleted(value);
        }
    }

    public void setCompleteListener(onCompleteListener listener) {
        mCompleteListener = listener;
    }

    public interface onCompleteListener {
        void onCompleted(Boolean succes);
    }
}
