/*
 * Brings the local greetings table in line with the server's Greetings mailbox. It selects that
 * mailbox, fetches every remote UID and stores a row for each unknown UID, then fills in metadata
 * for the new rows and flags for all rows. It also picks the selected greeting, names unnamed ones
 * and downloads audio. Each step saves into the repository and the next step reads back from it,
 * and the finally block always reselects INBOX.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.R;
import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;
import be.obravia.kpng.visualvoicemail.data.database.DatabaseManager;
import be.obravia.kpng.visualvoicemail.data.database.model.Greeting;
import be.obravia.kpng.visualvoicemail.data.database.repos.GreetingsRepo;
import be.obravia.kpng.visualvoicemail.manager.GreetingsParser;
import be.obravia.kpng.visualvoicemail.manager.PreferencesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SyncGreetingsCall extends BaseCall {

    @Override
    public OmtpRunnable.OmtpReturnCall run(Context ctx, PrintWriter out, BufferedReader in, OutputStream os) throws IOException, InterruptedException {

        // Any exception is only logged and the method still returns SUCCESS. When the sync stops
        // partway, the sync-needed preference is left set.
        try {
            GreetingsRepo mGreetingsRepo = (GreetingsRepo) DatabaseManager.getDefaultDB().getRepository(Greeting.class);

            SelectGreetingsBoxCall selectCall = new SelectGreetingsBoxCall();
            selectCall.run(ctx, out, in, os);

            // Ask for all the remote greetings
            List<String> uids = GreetingsParser.getInstance().getAllUids(out, in);
            final List<Greeting> added = new ArrayList<>();

            // A null UID list means the fetch failed, so nothing is changed and the sync-needed
            // preference stays set.
            if (uids != null) {
                // Add the non-existent greetings
                List<String> alreadyAdded = mGreetingsRepo.getAllUids();

                for (String uid : uids) {
                    // Only UIDs missing locally become new rows, so repeating the sync adds no
                    // duplicates. Metadata is then requested just for these additions.
                    if (!alreadyAdded.contains(uid)) {
                        Greeting greeting = new Greeting();
                        greeting.setServerId(uid);
                        mGreetingsRepo.add(greeting);
                        added.add(greeting);
                    }
                }

                for (Greeting g : GreetingsParser.getInstance().updateMeta(added, out, in)) {
                    mGreetingsRepo.update(g);
                }

                List<Greeting> all = mGreetingsRepo.findAll();

                all = GreetingsParser.getInstance().updateFlags(all, out, in);

                all = updateCorrectSelectedGreeting(ctx, all, mGreetingsRepo);

                // An unnamed greeting gets the default name plus its 1-based position in the list,
                // so the greeting at i = 2 is named the default name followed by " 3".
                String baseName = ctx.getString(R.string.change_greetings_default_name) + " ";

                for (int i = 0; i < all.size(); i++) {
                    Greeting greeting = all.get(i);

                    // Check if we just added one and that it has no name.
                    if (greeting.getName().trim().equals("")) {
                        greeting.setName(baseName + (i + 1));
                        mGreetingsRepo.update(greeting);
                    }

                    // Audio is downloaded only for greetings that carry a non-blank server id.
                    if (!greeting.getServerId().trim().equals("")) {
                        GreetingsParser.getInstance().downloadAmr(ctx, greeting, out, in);
                    }
                }

                PreferencesManager.getInstance(ctx).setHasToSyncGreetings(false);
            } else {
                DebugLogger.getInstance().log("obravia_vvm_api", "Greetings, something went wrong with fetching the uids.");
            }
        } catch (Exception ex) {
            DebugLogger.getInstance().log("obravia_vvm_api", ex.getMessage());
        } finally {
            SelectMailBoxCall selectMail = new SelectMailBoxCall();
            selectMail.run(ctx, out, in, os);
        }
        return OmtpRunnable.OmtpReturnCall.SUCCESS;
    }

    @Override
    public void onNotCalled(Context ctx) {

    }

    /**
     * Marks at most one greeting as selected: the flagged one with the shortest positive duration.
     * Every greeting is then saved. For flagged durations 12, 0 and 8, the 0 is skipped and 8
     * wins. With equal durations the earlier greeting wins, because the comparison is strict. If
     * none qualifies, all are left unselected.
     */
    private List<Greeting> updateCorrectSelectedGreeting(Context ctx, List<Greeting> greetings, GreetingsRepo greetingRepo) {
        int greetingsLength = 99999999;
        Greeting selected = null;

        for (Greeting g : greetings) {
            g.setIsSelected(false);
            if (g.hasGreetingsFlag() && g.getDurationS() > 0 && g.getDurationS() < greetingsLength) {
                greetingsLength = g.getDurationS();
                selected = g;
            }
        }

        if (selected != null) selected.setIsSelected(true);

        for (Greeting g : greetings) {
            greetingRepo.update(g);
        }

        return greetings;
    }

}
