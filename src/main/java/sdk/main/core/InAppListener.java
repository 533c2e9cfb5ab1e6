package sdk.main.core;

/**
 * Set in Config.inAppListner; hears of each in-app message shown, with its details.
 */
public interface InAppListener {
    void onMessageShown(InAppMessageData details);
}
