// Stand-in for React Native's ReactActivityDelegate: shows a root view for the main component.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected boolean isFabricEnabled() {
        return false;
    }

    /**
     * Takes no saved-state Bundle, unlike React Native's protected onCreate(Bundle
     * savedInstanceState).
     */
    void onCreate() {
        ReactApplication application = (ReactApplication) activity.getApplication();
        activity.setContentView(new ReactRootView(activity, application.getReactNativeHost(), mainComponentName, isFabricEnabled()));
    }
}
