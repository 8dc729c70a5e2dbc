package be.obravia.kpng.visualvoicemail;

import com.crashlytics.android.Crashlytics;
import com.obravia.android.core.app.Application;
import com.obravia.android.core.helper2.AbstractHelper;
import com.obravia.android.core.helper2.FontsHelper;
import com.obravia.android.core.helper2.HelperManager;
import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.DummyAnalyticsService;
import com.obravia.android.services.analytics.google.v4.AnalyticsV4Service;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;
import com.obravia.android.services.logging.LogcatLoggingService;
import com.obravia.android.services.logging.LoggingService;

import io.fabric.sdk.android.Fabric;

/**
 * Sets up what the screens, managers and receivers read before their first use: the fonts, the
 * helpers' context, the crash reporter and the logging and analytics services.
 */
public class VoiceMailApplication extends Application {

	/** The faces by index: regular, bold, then those of the tabs and buttons and of the durations. */
	private static final String[] FONTS = { "fonts/DejaVuSans.ttf", "fonts/DejaVuSans-Bold.ttf",
			"fonts/DejaVuSansCondensed-Bold.ttf", "fonts/DejaVuSansMono.ttf" };

	@Override
	public void onCreate() {
		super.onCreate();
		AbstractHelper.setParam(FontsHelper.PARAM_FONTS, FONTS);
		HelperManager.init(this);
		Fabric.with(this, new Crashlytics());

		ServiceProvider.register(LoggingService.class, new LogcatLoggingService());
		VvmAnalyticsService analyticsService = BuildConfig.DEBUG ? new DummyAnalyticsService()
				: new AnalyticsV4Service(this, getString(R.string.ga_tracking_id));
		analyticsService.init();
		ServiceProvider.register(VvmAnalyticsService.class, analyticsService);
	}
}
