package sdk.main.core;

import android.app.Application;
import android.content.Context;

import sdk.main.core.inappmessaging.model.message.Theme;

/**
 * What CoreProxy.init needs: the context, app key and server URL are required; the rest sets up
 * in-app messaging, logging and the MQTT broker.
 */
public class Config {
    public Context context;
    public Application application;
    public String appKey;
    public String serverURL;
    public boolean enableLogging = false;
    public boolean enableInAppMessaging = false;
    public boolean inAppMessagingActivityAndFragmentAutoTracking = false;
    public boolean autoTrackingUseShortName = false;
    public InAppListener inAppListner;
    public Theme inAppMessageDefaultTheme = new Theme();
    public String mqttHost;
    public int mqttPort = 1883;
    public String mqttUsername = "";
    public String mqttPassword = "";
    SharedPref sharedPref;

    {
        inAppMessageDefaultTheme.titleColor = "#000000";
        inAppMessageDefaultTheme.descriptionColor = "#424242";
        inAppMessageDefaultTheme.actionLabelColor = "#FFFFFF";
        inAppMessageDefaultTheme.actionBgColor = "#1565C0";
        inAppMessageDefaultTheme.bgColor = "#FFFFFF";
    }
}
