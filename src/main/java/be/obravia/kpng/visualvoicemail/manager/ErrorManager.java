/*
 * Reports errors to the debug log and to the analytics service as background events in the "error"
 * category. Integer codes are sent as the event value, while enum names are sent as the label with
 * a value of 0. The instance is a lazily created singleton.
 */
package be.obravia.kpng.visualvoicemail.manager;

import android.content.Context;

import be.obravia.kpng.visualvoicemail.Utils.DebugLogger;
import be.obravia.kpng.visualvoicemail.data.api.ApiManager;

import com.obravia.android.services.ServiceProvider;
import com.obravia.android.services.analytics.google.v4.VvmAnalyticsService;

public class ErrorManager {

    private static ErrorManager mInstance = null;
    private Context mContext;

    /**
     * Creates the instance lazily and without synchronization, keeping the first context passed
     * in.
     */
    public static ErrorManager getInstance(Context iContext) {
        if(mInstance == null) {
            mInstance = new ErrorManager(iContext);
        }
        return mInstance;
    }

    private ErrorManager(Context iContext) {
        mContext = iContext;
    }

    /**
     * The string overload has an empty body, so messages passed here are neither logged nor
     * tracked.
     */
    public void reportError(String iMessage) {
    }

    /**
     * The code goes as the event value under the "error_code" label, so codes can be counted or
     * compared in analytics.
     */
    public void reportError(int iErrorCode) {
        DebugLogger.getInstance().log("obravia_vvm", "Error code :"+iErrorCode);
        ServiceProvider.get(VvmAnalyticsService.class).trackBgEvent("error", "code", "error_code",iErrorCode);
    }

    /**
     * The enum name becomes the event label with a value of 0; the ApiResult overload below
     * follows the same scheme.
     */
    public void reportError(ErrorType iType) {
        DebugLogger.getInstance().log("obravia_vvm", iType.name());
        ServiceProvider.get(VvmAnalyticsService.class).trackBgEvent("error", "name", iType.name(), 0L);
    }

    public void reportError(ApiManager.ApiResult iType) {
        DebugLogger.getInstance().log("obravia_vvm", iType.name());
        ServiceProvider.get(VvmAnalyticsService.class).trackBgEvent("error", "name", iType.name(), 0L);
    }

    public enum ErrorType {
        UNABLE_TO_PARSE_SMS,
        EXCEEDED_ACTIVATION_ATTEMPTS,
        ACTIVATION_TIMEOUT,
        UNABLE_TO_SEND_SMS,
        UNABLE_TO_RECORD_GREETINGS,
        PIN_TOO_WEAK,
        PIN_INCORRECT,
        PIN_INVALID_CHARS,
        PIN_SYSTEM_ERROR_OR_TOO_WEAK
    }

}
