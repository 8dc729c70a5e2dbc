package be.obravia.kpng.visualvoicemail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.obravia.kpng.visualvoicemail.data.api.ApiManager;
import be.obravia.kpng.visualvoicemail.tutorial.TutorialActivity;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Date;

import stubs.operator.VvmServer;

/**
 * The app's start (README: `mvn test -Dtest=AppStart`): runs the app under Robolectric as Android
 * does, with the operator's stand-ins on this machine. The Application comes from the manifest,
 * then the activity of the MAIN/LAUNCHER intent, then each activity it starts. Each screen that
 * opens is printed (activity and visible texts) and written as a PNG to target/screens. On the
 * terms page it ticks the box and presses Next, as a new user would.
 *
 * Settable: -Dvvm.state=P|N|R|U|B (the subscriber's state at the SMS centre, default P),
 * -Dvvm.user, -Dvvm.password, -Dvvm.pin (the account), -Dvvm.voicemails=N (voicemails waiting on
 * the VVM server, default 2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File screens = new File("target/screens");
	private int screenCount;

	@Test
	public void start() throws Exception {
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		try (Host host = new Host(System.getProperty("vvm.state", "P"), System.getProperty("vvm.user", Host.USER),
				System.getProperty("vvm.password", Host.PASSWORD), System.getProperty("vvm.pin", Host.PIN))) {
			System.out.println("VVM server (IMAP over TLS) on localhost:443, account " + host.server.getUser()
					+ "; SMS centre at " + Host.SMS_NUMBER + ", subscriber state " + host.smsCenter.getState()
					+ "; SMTP server (GreenMail) for the logs on localhost:3025");
			int voicemails = Integer.getInteger("vvm.voicemails", 2);
			for (int i = 0; i < voicemails; i++) {
				host.server.addVoicemail("047011223" + i, new Date(System.currentTimeMillis() - i * 3600000L), 5 + i, VvmServer.silentAmr(5 + i));
			}
			screens.mkdirs();

			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
			launcher.setClassName(app, info.activityInfo.name);
			Activity activity = open(launcher, host);
			while (activity != null) {
				if (activity instanceof TutorialActivity) {
					activity.findViewById(R.id.lin_terms).performClick();
					show(activity, "terms ticked");
					activity.findViewById(R.id.next_button).performClick();
					final Activity tutorial = activity;
					host.waitFor(() -> tutorial.isFinishing() || ShadowDialog.getLatestDialog() != null, 20000);
					show(activity, "after Next");
				}
				Intent next = shadowOf(app).getNextStartedActivity();
				activity = next == null ? null : open(next, host);
			}
		} finally {
			smtp.stop();
		}
	}

	private Activity open(Intent intent, Host host) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle(host);
		show(activity, "opened");
		return activity;
	}

	/**
	 * Lets the app work as on a device for at least six seconds, the clock going on with the time
	 * (the app's scheduler waits before it syncs), and until its server session has ended.
	 */
	private void settle(Host host) {
		for (int tenths = 0; tenths < 300; tenths++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			host.waitFor(() -> false, 80);
			if (tenths >= 60 && !ApiManager.getInstance(app).isCalling()) {
				return;
			}
		}
	}

	private void show(Activity activity, String when) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("== Screen " + (++screenCount) + ": " + name + " (" + when + ")");
		printTexts(activity.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("   [dialog]");
			printTexts(dialog.getWindow().getDecorView());
		}
		View decor = activity.getWindow().getDecorView();
		if (decor.getWidth() > 0 && decor.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File(screens, String.format("%02d-%s.png", screenCount, name));
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: " + png.getPath());
		}
	}

	private void printTexts(View view) {
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			String text = ((TextView) view).getText().toString().replaceAll("\\s+", " ");
			System.out.println("   " + (text.length() > 120 ? text.substring(0, 120) + "..." : text));
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
