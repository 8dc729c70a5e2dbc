/*
 * Extends the analytics contract with non-interaction event variants and custom dimensions that an
 * implementation keeps and applies to later hits.
 */
package com.obravia.android.services.analytics.google.v4;

import android.support.annotation.Nullable;

import com.obravia.android.services.analytics.AnalyticsService;

public interface VvmAnalyticsService extends AnalyticsService {

    void trackBgEvent(String eventCategory, String eventAction);

    void trackBgEvent(String eventCategory, String eventAction, String optionalLabel);

    void trackBgEvent(String eventCategory, String eventAction, String optionalLabel, long value);

    /**
     * A null value is allowed. In AnalyticsV4Service it stops that dimension from being attached.
     */
    void setDimension(int index, @Nullable String value);
}
