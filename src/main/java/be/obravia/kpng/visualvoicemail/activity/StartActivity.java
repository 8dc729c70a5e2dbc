/*
 * Routes each launch: with no stored config it opens the tutorial, otherwise the dashboard, both
 * without animation, and then finishes itself. A background task meanwhile deletes the sharing
 * folder under the public Downloads directory, named after the app label.
 */
package be.obravia.kpng.visualvoicemail.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;

import be.obravia.kpng.visualvoicemail.manager.ConfigManager;
import be.obravia.kpng.visualvoicemail.manager.ShareManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import java.io.File;

public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate() {
        if (isFirstTime()) {
            Intent tutorialIntent = new Intent(getApplicationContext(), TutorialActivity.class);
            tutorialIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(tutorialIntent);
        } else {
            Intent dashboardIntent = new Intent(getApplicationContext(), DashboardActivity.class);
            dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(dashboardIntent);


        }

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The path is Downloads/<app label>/sharing, with the label read from the
                // application's labelRes string.
                ShareManager.DeleteRecursive(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/" + getString(getApplicationInfo().labelRes) + "/sharing"));
                return null;
            }

        }.execute();

        // Finishes right away; the deletion task keeps running without this screen.
        finish();
    }

    /**
     * Every transition request, including those from the base class, is forced to no animation.
     */
    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        super.overridePendingTransition(0, 0);
    }

    private Boolean isFirstTime() {
        return !ConfigManager.getInstance(getApplicationContext()).hasConfig();
    }
}
