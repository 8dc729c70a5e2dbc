/*
 * Checks that an installed variant of the app blocks every screen. When one is found, a
 * BlockDialog appears listing the other apps, and no further screen starts. The dialog's close
 * button finishes the screen. install adds a fake package to Robolectric's package manager before
 * any screen is built, and ShadowDialog gives the dialog that was shown last.
 */
package be.obravia.kpng.visualvoicemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.activity.AboutActivity;
import be.obravia.kpng.visualvoicemail.activity.BlockDialog;
import be.obravia.kpng.visualvoicemail.activity.ChangePasswordActivity;
import be.obravia.kpng.visualvoicemail.activity.DashboardActivity;
import be.obravia.kpng.visualvoicemail.activity.DetailActivity;
import be.obravia.kpng.visualvoicemail.activity.GreetingsActivity;
import be.obravia.kpng.visualvoicemail.activity.MailActivity;
import be.obravia.kpng.visualvoicemail.activity.SettingsActivity;
import be.obravia.kpng.visualvoicemail.activity.StartActivity;
import be.obravia.kpng.visualvoicemail.activity.TermsActivity;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BlockTest {

	@After
	public void tearDown() throws Exception {
		Host.resetApp();
	}

	@Test
	public void anotherVariantInstalledBlocksTheAppUntilClosed() {
		// One other package, so the dialog must list exactly one row.
		install("be.basecompany.vvm.base", "Base Voicemail");
		ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof BlockDialog && dialog.isShowing());
		LinearLayout apps = (LinearLayout) dialog.findViewById(R.id.layout_blocking_apps);
		assertEquals(1, apps.getChildCount());
		// The row shows the label given to install, which comes from nonLocalizedLabel.
		assertEquals("Base Voicemail", ((TextView) apps.getChildAt(0).findViewById(R.id.txt_blocking_app)).getText().toString());
		// nothing starts behind it
		assertEquals(null, shadowOf(start.get()).getNextStartedActivity());

		dialog.findViewById(R.id.btn_dialog_block_close).performClick();
		// Runs what the close click posted on the main looper before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(start.get().isFinishing());
	}

	@Test
	public void everyScreenIsBlockedAndClosesCleanly() {
		install("be.basecompany.vvm.jim", "Jim Voicemail");
		install("be.basecompany.vvm.rtl", "RTL Voicemail");
		// the running app itself is never listed
		install(RuntimeEnvironment.getApplication().getPackageName(), "This app");
		// Each screen gets the same intent, with an "id" extra of "1", and must be blocked before
		// anything else happens.
		Class<?>[] screens = { StartActivity.class, TermsActivity.class, AboutActivity.class, MailActivity.class,
				TutorialActivity.class, DashboardActivity.class, DetailActivity.class, GreetingsActivity.class,
				ChangePasswordActivity.class, SettingsActivity.class };
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) screen,
					new Intent().putExtra("id", "1")).setup();
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(screen.getSimpleName(), dialog instanceof BlockDialog && dialog.isShowing());
			// Two rows, not three: both other packages are listed, and the app's own package,
			// installed above, is left out.
			assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.layout_blocking_apps)).getChildCount());
			dialog.findViewById(R.id.btn_dialog_block_close).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screen.getSimpleName(), controller.get().isFinishing());
			// Takes each finished screen through pause, stop and destroy before the next screen is
			// built.
			controller.pause().stop().destroy();
		}
	}

	/** Another app on the device, as the package manager lists it. */
	private static void install(String packageName, String label) {
		// The package name is set on both the PackageInfo and its ApplicationInfo.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel supplies the display name without any resource lookup.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
