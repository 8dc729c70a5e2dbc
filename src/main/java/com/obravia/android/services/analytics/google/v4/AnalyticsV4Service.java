/*
 * Sends analytics hits through the Google Analytics v4 Tracker. init must run before any tracking
 * call, because every send goes through mTracker, which is created there. Each event or screen hit
 * is built, gets every stored custom dimension, and is then sent. Dimensions set through
 * setDimension are kept in a map on this instance and are added to every later hit until they are
 * replaced.
 */
package com.obravia.android.services.analytics.google.v4;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AnalyticsV4Service implements VvmAnalyticsService {

    private Context                    mContext;
    private String                     mGaId;
    /**
     * Created lazily by the first setDimension call. It stays null, and no dimensions are added,
     * until then.
     */
    @Nullable
    private HashMap<Integer, String> mGlobalCustomDimensions;

    /**
     * Assigned only in init.
     */
    private Tracker mTracker;

    /**
     * Only stores its arguments. No tracker exists until init is called.
     */
    public AnalyticsV4Service(@NonNull Context context, @NonNull String gaId) {
        mContext = context;
        mGaId = gaId;
    }

    public void init() {
        GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(mContext);
        // Queued hits are dispatched every 30 seconds.
        googleAnalytics.setLocalDispatchPeriod(30);
        mTracker = googleAnalytics.newTracker(this.mGaId);
    }

    @Override
    public void trackEvent(String category, String action) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action);
        addGlobalDimensionsToBuilder(eventBuilder);
        mTracker.send(eventBuilder.build());
    }

    @Override
    public void trackEvent(String category, String action, String optionalLabel) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(optionalLabel);
        addGlobalDimensionsToBuilder(eventBuilder);
        mTracker.send(eventBuilder.build());
    }

    @Override
    public void trackEvent(String category, String action, String optionalLabel, long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(optionalLabel)
                .setValue(value);
        addGlobalDimensionsToBuilder(eventBuilder);
        mTracker.send(eventBuilder.build());
    }

    /**
     * trackedObject is ignored here. The screen name is set on the tracker itself, so later hits
     * from this tracker also carry it, not only this app-view hit.
     */
    public void trackScreen(@Nullable Object trackedObject, String path) {
        mTracker.setScreenName(path);
        HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders.AppViewBuilder();
        addGlobalDimensionsToBuilder(appViewBuilder);
        mTracker.send(appViewBuilder.build());
    }

    @Override
    public void trackScreen(String path) {
        trackScreen(null, path);
    }

    @Override
    public void trackBgEvent(String category, String action) {
        // Same as trackEvent, except that the hit is marked non-interaction. The other
        // trackBgEvent overloads follow the same pattern.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setNonInteraction(true)
                .setAction(action);
        addGlobalDimensionsToBuilder(eventBuilder);
        mTracker.send(eventBuilder.build());
    }

    @Override
    public void trackBgEvent(String category, String action, String optionalLabel) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setNonInteraction(true)
                .setLabel(optionalLabel);
        addGlobalDimensionsToBuilder(eventBuilder);
        mTracker.send(eventBuilder.build());
    }

    @Override
    public void trackBgEvent(String category, String action, String optionalLabel, long value) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(optionalLabel)
                .setNonInteraction(true)
                .setValue(value);
        addGlobalDimensionsToBuilder(eventBuilder);
        mTracker.send(eventBuilder.build());
    }

    @Override
    public void setDimension(int index, @Nullable String value) {
        if (mGlobalCustomDimensions == null) {
            mGlobalCustomDimensions = new HashMap<>();
        }
        mGlobalCustomDimensions.put(index, value);
    }

    /**
     * Attaches each stored non-null dimension to an event hit. EventBuilder and AppViewBuilder are
     * separate types, which is why the same loop is repeated for screen hits.
     */
    private void addGlobalDimensionsToBuilder(@NonNull HitBuilders.EventBuilder builder) {
        if (mGlobalCustomDimensions != null) {
            for (int dimensionIndex : mGlobalCustomDimensions.keySet()) {
                String dimensionValue = mGlobalCustomDimensions.get(dimensionIndex);
                if (dimensionValue != null) {
                    builder.setCustomDimension(dimensionIndex, dimensionValue);
                }
            }
        }
    }

    /**
     * Screen-hit counterpart of the event version above, with the same null-skipping rule.
     */
    private void addGlobalDimensionsToBuilder(@NonNull HitBuilders.AppViewBuilder builder) {
        if (mGlobalCustomDimensions != null) {
            for (int dimensionIndex : mGlobalCustomDimensions.keySet()) {
                String dimensionValue = mGlobalCustomDimensions.get(dimensionIndex);
                if (dimensionValue != null) {
                    builder.setCustomDimension(dimensionIndex, dimensionValue);
                }
            }
        }
    }
}
