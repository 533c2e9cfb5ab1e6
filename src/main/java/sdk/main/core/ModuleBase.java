package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the SDK's modules: CoreInternal calls initFinished after creating them all and forwards
 * the activity lifecycle of the application to each.
 */
abstract class ModuleBase {
    final CoreInternal _int;

    ModuleBase(CoreInternal coreInternal) {
        _int = coreInternal;
    }

    void initFinished(Config config) {
    }

    void deviceIdChanged() {
    }

    void onActivityStarted(Activity activity) {
    }

    void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    void callbackOnActivityStarted(Activity activity) {
    }

    void callbackOnActivityResumed(Activity activity) {
    }

    void callbackOnActivityPaused(Activity activity) {
    }

    void callbackOnActivityStopped(Activity activity) {
    }

    void callbackOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    void callbackOnActivityDestroyed(Activity activity) {
    }
}
