/*
 * Holds SDK-wide state behind a lazily created singleton. init checks the config and stores it. It
 * persists the app key, restores the user id, builds the ConnectionQueue around a persisted device
 * id, and creates the events, sessions, crash, dynamic-config and in-app modules in a fixed order.
 * Lifecycle callbacks on config.application pass each activity event to the modules in that same
 * order. After initialized is set, each module gets initFinished and the dynamic config is
 * requested.
 */
package sdk.main.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's singleton. init keeps the config, the app key and the device id, creates the modules,
 * forwards the activity lifecycle of config.application to every module and fetches the dynamic
 * config. Until then every module accessor logs an error and returns null.
 */
public class CoreInternal {
    private static CoreInternal sharedInstance;
    public final ModuleLog L = new ModuleLog();
    Config config_;
    Context context_;
    ConnectionQueue connectionQueue_;
    ModuleIAM moduleIAM;
    ModuleDynamicConfig moduleDynamicConfig;
    ModuleEvents moduleEvents;
    ModuleSessions moduleSessions;
    ModuleCrash moduleCrash;
    UserDetails userDetails;
    private final List<ModuleBase> modules = new ArrayList<>();
    private Application lifecycleApplication;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private boolean initialized = false;
    private String userId;

    /**
     * Synchronized on the class, so two threads cannot both see null and each create an instance.
     */
    public static synchronized CoreInternal sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new CoreInternal();
        }
        return sharedInstance;
    }

    public synchronized void init(Config config) {
        // A rejected config leaves any earlier state as it was. A null or empty app key or server
        // URL counts as missing.
        if (config == null || config.context == null || isEmpty(config.appKey) || isEmpty(config.serverURL)) {
            L.e("[CoreInternal] init needs a config with a context, an app key and a server URL");
            return;
        }
        // Applied first, so the rest of init logs according to the config. Before this line
        // ModuleLog is enabled by default.
        L.enabled = config.enableLogging;
        config_ = config;
        context_ = config.context.getApplicationContext();
        config.sharedPref = new SharedPref(context_, L);
        config.sharedPref.setPreference(SharedPref.APP_KEY, config.appKey);
        // Restores a user id stored by an earlier run, so requests carry user_id before any login
        // in this process.
        userId = config.sharedPref.getPreference(SharedPref.USER_ID);
        connectionQueue_ = new ConnectionQueue(this, config, new DeviceId(config.sharedPref));

        // Clearing the list lets init run again without the old module instances staying in the
        // lifecycle fan-out.
        modules.clear();
        moduleEvents = new ModuleEvents(this);
        moduleSessions = new ModuleSessions(this);
        moduleCrash = new ModuleCrash(this);
        moduleDynamicConfig = new ModuleDynamicConfig(this);
        moduleIAM = new ModuleIAM(this, config);
        modules.add(moduleEvents);
        modules.add(moduleSessions);
        modules.add(moduleCrash);
        modules.add(moduleDynamicConfig);
        modules.add(moduleIAM);
        // moduleIAM becomes an event listener, so every recorded event is handed to it with the
        // user details and the event time.
        moduleEvents.addEventListener(moduleIAM);
        registerLifecycle(config.application);

        // Set before initFinished, so a module that calls an accessor during initFinished passes
        // checkInitialized.
        initialized = true;
        for (ModuleBase module : modules) {
            module.initFinished(config);
        }
        // The request runs on the connection queue's thread, so getValue returns null for every
        // key until the response is parsed.
        moduleDynamicConfig.fetch();
        L.i("[CoreInternal] initialized with device id " + getDeviceID());
    }

    private void registerLifecycle(Application application) {
        // Unregistering the previous callbacks stops a repeated init from delivering each
        // lifecycle event twice.
        if (lifecycleApplication != null) {
            lifecycleApplication.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        lifecycleApplication = application;
        // With a null application the modules receive no activity callbacks at all.
        if (application == null) {
            return;
        }
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                for (ModuleBase module : modules) module.callbackOnActivityCreated(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                for (ModuleBase module : modules) {
                    // For each module, onActivityStarted runs before callbackOnActivityStarted.
                    module.onActivityStarted(activity);
                    module.callbackOnActivityStarted(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                for (ModuleBase module : modules) module.callbackOnActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                for (ModuleBase module : modules) module.callbackOnActivityPaused(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                for (ModuleBase module : modules) module.callbackOnActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                for (ModuleBase module : modules) module.callbackOnActivitySaveInstanceState(activity, outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                for (ModuleBase module : modules) module.callbackOnActivityDestroyed(activity);
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public synchronized boolean isInitialized() {
        return initialized;
    }

    public long getCurrentTimeMs() {
        return UtilsTime.currentTimestampMs();
    }

    public String getUserId() {
        return userId;
    }

    /** Keeps the user id, or clears it with null, in memory and in the store CoreProxy reads. */
    void setUserId(String userId) {
        this.userId = userId;
        config_.sharedPref.setPreference(SharedPref.USER_ID, userId);
    }

    public String getDeviceID() {
        // Null before init, because the queue that owns the device id is created there.
        return connectionQueue_ == null ? null : connectionQueue_.getDeviceId().getId();
    }

    public Config getConfig() {
        return config_;
    }

    public ModuleEvents events() {
        checkInitialized("events");
        return moduleEvents;
    }

    public ModuleSessions sessions() {
        checkInitialized("sessions");
        return moduleSessions;
    }

    public ModuleCrash crashes() {
        checkInitialized("crashes");
        return moduleCrash;
    }

    public ModuleIAM iamModule() {
        checkInitialized("iamModule");
        return moduleIAM;
    }

    public void onStart(Activity activity) {
        // Records the start time that endSession later uses to compute the duration.
        sessions().beginSession();
    }

    public void onStop() {
        sessions().endSession();
    }

    private void checkInitialized(String caller) {
        // This check only logs. Callers still get the field, which is null until init has run.
        if (!isInitialized()) {
            L.e("[CoreInternal] init must be called before " + caller);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
