/*
 * Marker type for crash-reporting services. It adds no methods to the base service type.
 */
package com.obravia.android.services.crashlogging;

import com.obravia.android.services.IService;

public interface CrashLoggingService extends IService {
    /*
    intentionally left blank
     */
}
