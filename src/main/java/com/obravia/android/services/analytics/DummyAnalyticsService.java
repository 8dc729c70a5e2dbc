/*
 * Stands in for a real analytics backend by turning every tracking call into a readable string and
 * writing it at DEBUG level to whatever LoggingService the ServiceProvider returns. Nothing is
 * sent anywhere. The logger is looked up again on each call. Foreground and background events are
 * told apart only by the method name written at the start of the string.
 */
package com.obravia.android.services.analytics;

import android.support.annotation.Nullable;

import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;
import com.obravia.android.services.logging.LoggingService;

public class DummyAnalyticsService implements VvmAnalyticsService {

    @Override
    public void init() {
        // Do nothing
    }

    @Override
    public void trackEvent(String eventCategory, String eventName) {
        // For example, trackEvent("video", "play") logs trackEvent("video", "play"). Java string
        // concatenation writes a null argument as the text null.
        String eventString = "trackEvent(\"" + eventCategory + "\", \"" + eventName + "\")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG, this, eventString);
    }

    @Override
    public void trackEvent(String eventCategory, String eventName, String optionalLabel) {
        String eventString = "trackEvent(\"" + eventCategory + "\", \"" + eventName + "\", \"" + optionalLabel + "\")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG,this, eventString);
    }

    @Override
    public void trackEvent(String eventCategory, String eventName, String optionalLabel, long value) {
        String eventString = "trackEvent(\"" + eventCategory + "\", \"" + eventName + "\", \"" + optionalLabel + "\", " + value + ")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG,this, eventString);
    }

    /**
     * Only the class name of trackedObject is logged, or "null" when none is passed. The object
     * itself is never printed.
     */
    public void trackScreen(@Nullable Object trackedObject, String path) {
        String trackedObjectClassName = trackedObject != null ? trackedObject.getClass().getName() : "null";
        String eventString = "trackScreen(\"" + trackedObjectClassName + "\", \"" + path + "\")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG,this, eventString);
    }

    @Override
    public void trackScreen(String path) {
        // Delegates with no tracked object, so this form always logs "null" as the class name.
        trackScreen(null, path);
    }

    @Override
    public void trackBgEvent(String eventCategory, String eventName) {
        // Uses the same format as trackEvent, so only the trackBgEvent prefix separates
        // non-interaction events in the log.
        String eventString = "trackBgEvent(\"" + eventCategory + "\", \"" + eventName + "\")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG, this, eventString);
    }

    @Override
    public void trackBgEvent(String eventCategory, String eventName, String optionalLabel) {
        String eventString = "trackBgEvent(\"" + eventCategory + "\", \"" + eventName + "\", \"" + optionalLabel + "\")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG,this, eventString);
    }

    @Override
    public void trackBgEvent(String eventCategory, String eventName, String optionalLabel, long value) {
        String eventString = "trackBgEvent(\"" + eventCategory + "\", \"" + eventName + "\", \"" + optionalLabel + "\", " + value + ")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG,this, eventString);
    }

    @Override
    public void setDimension(int index, @Nullable String value) {
        // Both parts are quoted. For example, setDimension(3, null) logs setDimension("3",
        // "null").
        String dimensionString = "setDimension(\"" + index + "\", \"" + ((value == null) ? "null" : value) + "\")";
        ServiceProvider.get(LoggingService.class).log(LoggingService.DEBUG,this, dimensionString);
    }
}
