/*
 * Declares the contract for analytics services: an init step, then event hits built from category
 * and name with an optional label and numeric value, and screen views reported by path.
 */
package com.obravia.android.services.analytics;

import com.obravia.android.services.IService;

public interface AnalyticsService extends IService {

    public void init();

    public void trackEvent(String eventCategory, String eventName);

    public void trackEvent(String eventCategory, String eventName, String optionalLabel);

    public void trackEvent(String eventCategory, String eventName, String optionalLabel, long value);

    public void trackScreen(String path);
}
