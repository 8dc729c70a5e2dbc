/*
 * Holds the shared base for the protocol calls, plus two polling helpers they use to wait on the
 * server's input stream without blocking in readLine. blockingSleepUntilReadyOrTimeout waits for
 * the first reply. isReadyDelayed then serves as the loop condition when draining the remaining
 * reply lines.
 */
package be.obravia.kpng.visualvoicemail.data.api.calls;

import be.obravia.kpng.visualvoicemail.data.api.OmtpRunnable;

import com.obravia.android.core.helper2.LogcatHelper;

import java.io.BufferedReader;
import java.io.IOException;

public abstract class BaseCall implements OmtpRunnable {

    /**
     * Default wait for a first reply: 1600 ms, which is 16 polls.
     */
    public final static int DEFAULT_TOTAL_SLEEP_MS = 1600;

    /**
     * Length of each sleep and polling step in both helpers.
     */
    private final static int MIN_SLEEP_INTERVAL_MS = 100;

    /**
     * Number of extra polls isReadyDelayed makes, so it waits at most about 15 × 100 = 1500 ms.
     */
    private static final int READ_TRIES = 15;

    public static void blockingSleepUntilReadyOrTimeout(BufferedReader readerToCheck) {
        blockingSleepUntilReadyOrTimeout(readerToCheck, DEFAULT_TOTAL_SLEEP_MS);
    }

    public static void blockingSleepUntilReadyOrTimeout(BufferedReader readerToCheck,
            int totalSleepMS) {
        // The number of polls is the total divided by 100 and rounded down, so 8000 gives 80 and
        // 3200 gives 32. A total below 100 gives 0 polls and no wait at all.
        int totalLoops = totalSleepMS / MIN_SLEEP_INTERVAL_MS;
        for (int i = 0; i < totalLoops; i++) {
            try {
                // The sleep comes before the ready check, so every call waits at least 100 ms when
                // the total is 100 ms or more, even if data is already there.
                Thread.sleep(MIN_SLEEP_INTERVAL_MS);
            }
            catch (InterruptedException e) {
                // An interrupt is only logged, and polling goes on with the next step.
                LogcatHelper.get().d("obravia_vvm_api", "Failed sleep");
            }
            try {
                if (readerToCheck.ready()) {
                    break;
                }
            }
            catch (IOException e) {
                // A failing ready() check does not end the wait; the loop keeps sleeping until the
                // count runs out.
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true at once if data is ready. Otherwise it sleeps and rechecks up to 15 times. It
     * returns false when nothing arrives within about 1.5 s, or when ready() throws an
     * IOException, which is swallowed.
     */
    public static boolean isReadyDelayed(BufferedReader input) {
        try {
            if (input.ready()) {
                LogcatHelper.get().d("obravia_vvm_api", "Ready is not saved - no impact");
                return true;
            }
            else {
                for (int i = 0; i < READ_TRIES; i++) {
                    try {
                        Thread.sleep(MIN_SLEEP_INTERVAL_MS);
                    }
                    catch (InterruptedException e1) {
                    }
                    if (input.ready()) {
                        LogcatHelper.get().d("obravia_vvm_api", "Ready is saved by delay " + (i + 1) + " times.");
                        return true;
                    }
                }
            }
        }
        catch (IOException e) {

        }

        LogcatHelper.get().d("obravia_vvm_api", "Ready is not saved");
        return false;
    }

}
