/*
 * Keeps the in-app messages for the current user in a map keyed by message id, and saves that map
 * in shared preferences under the user id, or under the device id when no user id is set. New
 * messages arrive as a JSON string or as a list; they are merged into the map, expired ones are
 * dropped, and the result is stored and then passed to ModuleIAMFlows.processMessages.
 * initFinished creates the flows object and the InAppMessagingDisplay and only then sets
 * isEnabled, which guards the public navigation and screen-data calls, every lifecycle callback
 * and event forwarding. When a message is displayed, its display callbacks record system events,
 * lower or clear its remaining show count and save the map again.
 */
package sdk.main.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.display.InAppMessagingDisplay;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.BannerMessage;
import sdk.main.core.inappmessaging.model.Button;
import sdk.main.core.inappmessaging.model.CampaignMetadata;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.CouponMessage;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.ImageOnlyMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.ModalMessage;
import sdk.main.core.inappmessaging.model.Text;
import sdk.main.core.inappmessaging.model.message.IAMMessage;
import sdk.main.core.inappmessaging.model.message.Theme;

/**
 * Registers as an event listener so that raised events reach the flows object through
 * onEventRaised once the module is enabled.
 */
public class ModuleIAM extends ModuleBase implements ModuleEvents.InTrackEventListener {
    /**
     * These five keys name the system events recorded through _int.events().recordSystemEvent;
     * each payload carries the message id under "id".
     */
    static final String IMPRESSION_EVENT_KEY = "IN_APP_DELIVERED";
    static final String DISMISS_EVENT_KEY = "IN_APP_CLOSED";
    static final String FAILED_EVENT_KEY = "IN_APP_VIEW_FAILED";
    static final String RECEIVED_EVENT_KEY = "IN_APP_RECEIVED";
    static final String CLICK_EVENT_KEY = "IN_APP_CLICK";
    /**
     * Becomes true only at the end of the successful path in initFinished, so in temporary-id
     * mode, or with in-app messaging turned off, every guarded method does nothing.
     */
    boolean isEnabled = false;
    ModuleLog L;
    final IAM iamInterface;
    /**
     * Created in initFinished only when config.application is not null; displayProperMessage calls
     * it without a null check.
     */
    private InAppMessagingDisplay inAppMessagingDisplay;
    /**
     * Set from the activity passed to resume, pause and start; a message is shown only while this
     * is not null.
     */
    private Activity currentlyBoundActivity;
    private ModuleIAMFlows flows;
    /**
     * Shared by loading, updating and the display callbacks; processStoredMessages replaces the
     * whole map instead of clearing it.
     */
    private HashMap<String, IAMMessage> parsedMessages = new HashMap<>();
    private final Gson gson = new Gson();

    ModuleIAM(CoreInternal coreInternal,  Config config) {
        super(coreInternal);
        L = coreInternal.L;
        iamInterface = new IAM();
    }

    /**
     * Returns the currently parsed InApp messages
     *
     * @return map of message id to message
     */
    public Map<String, IAMMessage> getParsedMessages() {
        // Returns the live map itself, so anything a caller changes in it changes the module's
        // state and is saved by the next storeMessages.
        return parsedMessages;
    }

    /**
     * Loads the InApp messages stored in shared pref for the current user and processes them
     */
    private void processStoredMessages() {
        // A failure while loading or processing is logged and not rethrown; the map may then be
        // left empty or partly filled.
        try {
            //get stored message for user
            String id = (_int.getUserId() == null) ? _int.getDeviceID() : _int.getUserId();
            HashMap<String, IAMMessage> iaMessages = _int.config_.sharedPref.getIAMessages(id);
            // A fresh map means messages loaded for a previous user do not carry over after
            // updateUserId.
            parsedMessages = new HashMap<>();
            if (iaMessages != null) {
                long currentTime = CoreProxy.getCurrentTimeMs();
                // Stored messages without an end date never expire; the others are kept only while
                // their end time is strictly after now.
                for (Map.Entry<String, IAMMessage> entry : iaMessages.entrySet()) {
                    String messageId = entry.getKey();
                    IAMMessage iamMessage = entry.getValue();
                    //remove expired messages
                    if (iamMessage.getEndDate() == null || iamMessage.getEndDate().getTime() > currentTime) {
                        parsedMessages.put(messageId, iamMessage);
                    }
                }
            }
            L.d("[ModuleIAM] we have " + parsedMessages.size() + " stored message");
            // Runs after filtering, so the flows object only sees messages that were still valid
            // at load time.
            processMessages();
        } catch (Exception e) {
            L.e("[ModuleIAM] loading stored messages failed " + e.getMessage());
        }
    }

    /**
     * this method is called to keep track of custom screens
     *
     * @param name name of the new screen
     */
    public void customNavigatedTo(final String name) {
        // Before initFinished enables the module the flows object is null, so calls made earlier
        // are dropped rather than queued.
        if (isEnabled) {
            flows.customNavigatedTo(name);
        }
    }

    /**
     * this method is called to keep track of custom screens
     *
     * @param name of the new screen
     * @param data of the screen
     */
    public void customNavigatedTo(final String name, final Map<String, Object> data) {
        if (isEnabled) {
            flows.customNavigatedTo(name, data);
        }
    }

    /**
     * add data to screen view by name
     * @param screenName name of the screen
     * @param data data that includes property keys
     */
    public void updateScreenData(final String screenName, final Map<String, Object> data) {
        if (isEnabled) {
            flows.updateScreenData(screenName, data);
        }
    }

    /**
     * add data to activity view
     * @param activity the activity
     * @param data data that includes property keys
     */
    public void updateScreenData(final Activity activity, final Map<String, Object> data) {
        if (isEnabled) {
            flows.updateScreenData(activity, data);
        }
    }

    /**
     * add data to fragment view
     * @param fragment the fragment
     * @param data data that includes property keys
     */
    public void updateScreenData(final Fragment fragment, final Map<String, Object> data) {
        if (isEnabled) {
            flows.updateScreenData(fragment, data);
        }
    }

    /**
     * Synchronized like both updateMessages overloads, so reloading for a new user cannot
     * interleave with a merge. The MQTT controller learns the new id first, then the stored
     * messages for that id replace the in-memory map.
     */
    synchronized void updateUserId(String userId) {
        MqttController.INSTANCE.updateUserId(userId);
        processStoredMessages();
    }

    /**
     * Parses InApp messages from a Json list and updates them
     *
     * @param data is new InApp messages content in the form of Json
     */
    synchronized void updateMessages(String data) {
        // Rejects the call until the core reports it is initialized, because storing needs the
        // user or device id and shared preferences.
        if (!_int.isInitialized()) {
            L.e("[Intrack].init must be called before updateMessages");
            return;
        }
        if (data == null || data.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            // The anonymous TypeToken subclass keeps the generic type ArrayList<IAMMessage>, which
            // Gson needs to build IAMMessage elements instead of plain maps.
            ArrayList<IAMMessage> messages = gson.fromJson(data, new TypeToken<ArrayList<IAMMessage>>() {
            }.getType());
            // A malformed JSON string ends in the catch below and is logged only at debug level;
            // the existing map is left unchanged.
            updateMessages(messages);
        } catch (Exception e) {
            L.d("updating inApp Messages failed " + e.getMessage());
        }
    }

    /**
     * Updates InApp messages; expired messages are removed by message id
     *
     * @param messages is new InApp messages content
     */
    synchronized void updateMessages(List<IAMMessage> messages) {
        // Repeats the checks because this overload can also be called directly with an already
        // parsed list.
        if (!_int.isInitialized()) {
            L.e("Intrack].init must be called before updateMessages");
            return;
        }
        if (messages == null || messages.isEmpty()) {
            L.e("[ModuleIAM] Trying to update messages with empty or null value, ignoring request");
            return;
        }
        try {
            if (L.logEnabled()) {
                L.d("[ModuleIAM] receive [" + messages.size() + "] new messages");
            }
            long currentTime = CoreProxy.getCurrentTimeMs();
            // Notice received messages
            for (IAMMessage message : messages) {
                // Null entries in the list are skipped.
                if (message != null) {
                    String messageId = message.getId();
                    if (messageId == null) {
                        // An id-less message gets a random UUID as its id, so several in one
                        // batch do not replace each other.
                        messageId = UUID.randomUUID().toString();
                        message.setId(messageId);
                    }
                    // This check keeps a message whose end time equals now, while
                    // processStoredMessages drops it; with now at 5000 and an end time of 5000 the
                    // message is stored here but discarded on the next load.
                    if ((message.getEndDate() == null) || (message.getEndDate().getTime() >= currentTime)) {
                        //Received new valid message
                        if (!parsedMessages.containsKey(messageId)) {
                            //to add notice of this message after received.
                            Map<String, Object> data = new HashMap<>();
                            data.put("id", messageId);
                            _int.events().recordSystemEvent(RECEIVED_EVENT_KEY, data);
                        }
                        // Replacing the entry also replaces the message's show count with the
                        // value from the new copy.
                        parsedMessages.put(messageId, message);
                    } else {
                        // A message that arrives already expired removes any stored entry with the
                        // same id, which lets a resend withdraw a message.
                        parsedMessages.remove(messageId);
                    }
                }
            }
            L.d("[ModuleIAM] we have totaly " + parsedMessages.size() + " message");
            // Saving before processing means the stored copy already holds the merged set even if
            // processing throws.
            storeMessages();
            processMessages();
        } catch (Exception e) {
            L.d("updating inApp Messages failed " + e.getMessage());
        }
    }

    // Store InApp messages for current user id (or device id) in SharedPref
    protected void storeMessages() {
        // Saves the whole in-memory map under the current user id, or the device id when there is
        // no user id, overwriting what was stored there.
        String id = (_int.getUserId() == null) ? _int.getDeviceID() : _int.getUserId();
        _int.config_.sharedPref.setIAMessages(parsedMessages, id);
    }

    // Let flows process the current messages
    private void processMessages() {
        // Throws if the flows object has not been created; the callers wrap this call in try
        // blocks.
        flows.processMessages();
    }

    @Override
    void deviceIdChanged() {
        // Only the MQTT controller is told about the new device id; messages stored under the old
        // id are not reloaded here.
        MqttController.INSTANCE.updateDeviceId(_int.getDeviceID());
    }

    @Override
    public void initFinished(final Config config){
        // With a temporary device id the module returns early and stays disabled for the rest of
        // the session.
        if (_int.connectionQueue_.getDeviceId().temporaryIdModeEnabled()) {
            return;
        }

        if(!config.enableInAppMessaging){
            return;
        }
        L.v("[ModuleIAM] Initialising");

        if (config.autoTrackingUseShortName) {
            L.d("[ModuleIAM] Enabling automatic view tracking short names");
        }

        // The flows object must exist before processStoredMessages, since processing calls into
        // it.
        flows = new ModuleIAMFlows(this, config.context);
        // Without an Application there is no display, so the module stays disabled even though the
        // flows object was created.
        if(config.application != null && config.enableInAppMessaging) {
            inAppMessagingDisplay = InAppMessagingDisplay.injectedInit(config.application);
            if(config.inAppListner != null){
                inAppMessagingDisplay.setListener(config.inAppListner);
            }
            // Stored messages are processed before isEnabled becomes true, so this first pass goes
            // through flows while navigation calls are still ignored.
            processStoredMessages();
            MqttController.INSTANCE.init(config.context.getApplicationContext());
            MqttController.INSTANCE.initIAM();
            // Set only after MQTT is started, so lifecycle callbacks that reach MQTT never run
            // before its init.
            isEnabled = true;
            if(!config.inAppMessagingActivityAndFragmentAutoTracking){
                L.d("[ModuleIAMFlows] screenTracking is off, so we add a starting page");
                // Activity and fragment tracking is off, so a synthetic start screen gives the
                // flows object a current screen; this call works because isEnabled was set just
                // above.
                this.customNavigatedTo("[INT]_START_PAGE", null);
            }
        }
    }

    @Override
    public void callbackOnActivityCreated(Activity activity, Bundle savedInstanceState) {
        // All lifecycle callbacks reach the flows object only after enabling; earlier lifecycle
        // events are not replayed.
        if(isEnabled){
            flows.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void callbackOnActivityStarted(Activity activity) {
        if(isEnabled){
            flows.onActivityStarted(activity);
        }
    }

    @Override
    public void callbackOnActivityResumed(Activity activity) {
        if(isEnabled){
                // The resumed activity becomes the host for later displays; a null activity still
                // reaches the display and MQTT but leaves the bound activity as it was.
                if(activity != null){
                    currentlyBoundActivity = activity;
                    flows.onActivityResumed(activity);
                }
                if(inAppMessagingDisplay != null){
                    inAppMessagingDisplay.onActivityResumed(activity);
                }
            MqttController.INSTANCE.onActivityResume();
        }
    }

    @Override
    public void callbackOnActivityPaused(Activity activity) {
        if(isEnabled){
            // A paused activity stays bound, so a message triggered while paused would still
            // target it.
            if(activity != null){
                currentlyBoundActivity = activity;
                flows.onActivityPaused(activity);
            }
            if(inAppMessagingDisplay != null){
                inAppMessagingDisplay.onActivityPaused(activity);
            }
            MqttController.INSTANCE.onActivityPaused();
        }
    }

    @Override
    public void callbackOnActivityStopped(Activity activity) {
        if(isEnabled){
            flows.onActivityStopped(activity);
        }
    }

    @Override
    public void callbackOnActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if(isEnabled){
            flows.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void callbackOnActivityDestroyed(Activity activity) {
        if(isEnabled){
            flows.onActivityDestroyed(activity);
        }
    }

    /**
     * This hook only records the host activity; the flows object is notified by
     * callbackOnActivityStarted instead.
     */
    @Override
    void onActivityStarted(Activity activity) {
        if(isEnabled){
            if(activity != null){
                currentlyBoundActivity = activity;
            }
        }
    }

    /**
     * this method will call InAppMessagingDisplay.displayMessage to show selected message
     * @param message message to display
     */

    void displayProperMessage(InAppMessage message){
        // A null message, or having no bound activity yet, means nothing is shown and no event is
        // recorded.
        if(message != null){
            try {
                if(currentlyBoundActivity != null){
                    // The callbacks use the message id from the campaign metadata, which
                    // buildMessage fills from the IAMMessage id, to find the stored entry again.
                    inAppMessagingDisplay.displayMessage(currentlyBoundActivity, message, new InAppMessagingDisplayCallbacks() {
                                @Override
                                public void impressionDetected() {
                                    // An impression records DELIVERED and uses up one showing; for
                                    // example a count of 2 drops to 1 and the message stays
                                    // stored, while a count of 1 drops to 0 and the message is
                                    // removed.
                                    Map<String, Object> params = new HashMap<>();
                                    String messageId = message.getCampaignMetadata().getMessageId();
                                    params.put("id", messageId);
                                    _int.events().recordSystemEvent(IMPRESSION_EVENT_KEY, params);
                                    IAMMessage relatedMessage = parsedMessages.get(messageId);
                                    if(relatedMessage != null){
                                        try {
                                            // Errors while updating or saving the show count are
                                            // swallowed, so the impression event is still
                                            // recorded.
                                            relatedMessage.decreaseShowCount();
                                            if(relatedMessage.getShowCount() <= 0){
                                                //remove show logic
                                                parsedMessages.remove(messageId);
                                            }else{
                                                //replace show logic
                                                parsedMessages.put(messageId, relatedMessage);
                                            }
                                            storeMessages();
                                        }catch (Exception ignored) {
                                        }
                                    }

                                }

                                @Override
                                public void messageDismissed(InAppMessagingDismissType dismissType) {
                                    // Any dismissal ends the message for good, whatever its
                                    // remaining show count, and records the dismiss type with the
                                    // id.
                                    String messageId = message.getCampaignMetadata().getMessageId();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("id", messageId);
                                    params.put("dismissType", dismissType);
                                    _int.events().recordSystemEvent(DISMISS_EVENT_KEY, params);
                                    IAMMessage relatedMessage = parsedMessages.get(messageId);
                                    if(relatedMessage != null){
                                        try {
                                            relatedMessage.setShowCount(0);
                                            parsedMessages.remove(messageId);
                                            storeMessages();
                                        }catch (Exception ignored) {
                                        }
                                    }
                                }

                                @Override
                                public void messageClicked(Action action) {
                                    // A click also removes the message for good; the action URL,
                                    // which may be null when no click target was set, goes into
                                    // the event payload.
                                    String messageId = message.getCampaignMetadata().getMessageId();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("id", messageId);
                                    params.put("actionUrl", action.getActionUrl());
                                    _int.events().recordSystemEvent(CLICK_EVENT_KEY, params);
                                    IAMMessage relatedMessage = parsedMessages.get(messageId);
                                    if(relatedMessage != null){
                                        try {
                                            relatedMessage.setShowCount(0);
                                            parsedMessages.remove(messageId);
                                            storeMessages();
                                        }catch (Exception ignored) {
                                        }
                                    }
                                }

                                @Override
                                public void displayErrorEncountered(InAppMessagingErrorReason errorReason) {
                                    // A display failure removes the message as well, so it is not
                                    // tried again; the reason is recorded with the id.
                                    Map<String, Object> params = new HashMap<>();
                                    String messageId = message.getCampaignMetadata().getMessageId();
                                    params.put("id", messageId);
                                    params.put("reason", errorReason);
                                    _int.events().recordSystemEvent(FAILED_EVENT_KEY, params);
                                    IAMMessage relatedMessage = parsedMessages.get(messageId);
                                    if(relatedMessage != null){
                                        try {
                                            relatedMessage.setShowCount(0);
                                            parsedMessages.remove(messageId);
                                            storeMessages();
                                        }catch (Exception ignored) {
                                        }
                                    }
                                }
                            });
                }
            } catch (Exception e) {
                // Exceptions thrown while displaying are printed to the stack trace instead of
                // going through the module log.
                e.printStackTrace();
            }
        }
    }

    /**
     * This function will convert IAMMessage to InAppMessage for display
     *
     * @param message message to convert
     * @return the message to display
     */
    InAppMessage buildMessage(IAMMessage message) {
        // Colors and font start from the configured default theme; below, each non-null, non-empty
        // field of the message's own theme overrides its default.
        String titleColor = _int.config_.inAppMessageDefaultTheme.titleColor;
        String descriptionColor = _int.config_.inAppMessageDefaultTheme.descriptionColor;
        String actionLabelColor = _int.config_.inAppMessageDefaultTheme.actionLabelColor;
        String actionBgColor = _int.config_.inAppMessageDefaultTheme.actionBgColor;
        String bgColor = _int.config_.inAppMessageDefaultTheme.bgColor;
        String font = _int.config_.inAppMessageDefaultTheme.font;
        String layout = message.getLayout();
        // A missing layout becomes "UNSPECIFIED", which matches no case below and so is shown as a
        // card.
        if(layout == null){
            layout = "UNSPECIFIED";
        }
        // The black label color for cards is set before the theme overrides, so a message theme
        // can still replace it.
        if(layout.equals("CARD")){
            //card needs black text color for button
            actionLabelColor = "#000000";
        }
        if (message.getTheme() != null) {
            Theme theme = message.getTheme();
            if (theme.getTitleColor() != null && !theme.getTitleColor().isEmpty()) {
                titleColor = theme.getTitleColor();
            }
            if (theme.getDescriptionColor() != null && !theme.getDescriptionColor().isEmpty()) {
                descriptionColor = theme.getDescriptionColor();
            }
            if (theme.getActionLabelColor() != null && !theme.getActionLabelColor().isEmpty()) {
                actionLabelColor = theme.getActionLabelColor();
            }
            if (theme.getActionBgColor() != null && !theme.getActionBgColor().isEmpty()) {
                actionBgColor = theme.getActionBgColor();
            }
            if (theme.getBgColor() != null && !theme.getBgColor().isEmpty()) {
                bgColor = theme.getBgColor();
            }
            if (theme.getFont() != null && !theme.getFont().isEmpty()) {
                font = theme.getFont();
            }
        }
        // A null title or description becomes an empty string, so the Text builders always get
        // text.
        String title = "";
        if (message.getTitle() != null) {
            title = message.getTitle();
        }
        String description = "";
        if (message.getDescription() != null) {
            description = message.getDescription();
        }
        Text titleText = Text.builder().setText(title).setHexColor(titleColor).build();
        Text bodyText = Text.builder().setText(description).setHexColor(descriptionColor).build();
        // The message id and the communication id go into the metadata that the display callbacks
        // read back.
        CampaignMetadata metaData = new CampaignMetadata(message.getId(), message.getCommunicationId(), false);
        InAppMessage inAppMessage;
        // The layout match is case-sensitive: "MODAL" builds a modal, while "modal" falls through
        // to the card branch.
        switch (layout) {
            case "MODAL":
                ModalMessage.Builder modalMessage = ModalMessage.builder().setTitle(titleText).setBody(bodyText).setFont(font).setBackgroundHexColor(bgColor);
                // A modal gets a button only when a label is present; the click URL is optional,
                // so the button can exist without a target.
                if (message.getPrimaryButtonLabel() != null && !message.getPrimaryButtonLabel().isEmpty()) {
                    Action.Builder action = Action.builder();
                    if (message.getPrimaryButtonOnClick() != null && !message.getPrimaryButtonOnClick().isEmpty()) {
                        action.setActionUrl(message.getPrimaryButtonOnClick());
                    }
                    Text text = Text.builder().setText(message.getPrimaryButtonLabel()).setHexColor(actionLabelColor).build();
                    action.setButton(Button.builder().setText(text).setButtonHexColor(actionBgColor).build());
                    modalMessage.setAction(action.build());
                }
                if (message.getImage() != null && !message.getImage().isEmpty()) {
                    modalMessage.setImageData(ImageData.builder().setImageUrl(message.getImage()).build());
                }
                inAppMessage = modalMessage.build(metaData, null);
                break;
            case "IMAGE_ONLY":
                ImageOnlyMessage.Builder imageOnlyMessage = ImageOnlyMessage.builder();
                // Unlike the other layouts, the image URL here is set without a null or empty
                // check.
                imageOnlyMessage.setImageData(ImageData.builder().setImageUrl(message.getImage()).build());
                // Image-only messages have no button; a click target becomes a bare action only
                // when a URL is given.
                if (message.getPrimaryButtonOnClick() != null && !message.getPrimaryButtonOnClick().isEmpty()) {
                    Action.Builder action = Action.builder();
                    action.setActionUrl(message.getPrimaryButtonOnClick());
                    imageOnlyMessage.setAction(action.build());
                }
                inAppMessage = imageOnlyMessage.build(metaData, null);
                break;
            case "BANNER":
                BannerMessage.Builder bannerMessage = BannerMessage.builder().setTitle(titleText).setBody(bodyText).setFont(font).setBackgroundHexColor(bgColor);
                // Banners take no button label; like image-only messages, their action is just the
                // optional click URL.
                if (message.getImage() != null && !message.getImage().isEmpty()) {
                    bannerMessage.setImageData(ImageData.builder().setImageUrl(message.getImage()).build());
                }
                if (message.getPrimaryButtonOnClick() != null && !message.getPrimaryButtonOnClick().isEmpty()) {
                    Action.Builder action = Action.builder();
                    action.setActionUrl(message.getPrimaryButtonOnClick());
                    bannerMessage.setAction(action.build());
                }
                inAppMessage = bannerMessage.build(metaData, null);
                break;
            case "COUPON":
                // Coupons use the action colors for their call-to-action and take no action or
                // click URL; the coupon code is optional.
                CouponMessage.Builder couponMessage = CouponMessage.builder().setTitle(titleText).setDescription(bodyText).
                        setCtaBgColor(actionBgColor).setCtaLabelColor(actionLabelColor).setFont(font).setBackgroundHexColor(bgColor);
                if (message.getImage() != null && !message.getImage().isEmpty()) {
                    couponMessage.setImageData(ImageData.builder().setImageUrl(message.getImage()).build());
                }
                if (message.getCouponCode() != null && !message.getCouponCode().isEmpty()) {
                    couponMessage.setCouponCode(message.getCouponCode());
                }
                inAppMessage = couponMessage.build(metaData, null);
                break;
            default:
                // CARD and unknown layouts are shown as card
                CardMessage.Builder defaultCard = CardMessage.builder().setTitle(titleText).setBody(bodyText).setFont(font).setBackgroundHexColor(bgColor);
                if (message.getImage() != null && !message.getImage().isEmpty()) {
                    defaultCard.setPortraitImageData(ImageData.builder().setImageUrl(message.getImage()).build());
                }
                if (message.getBackgroundImage() != null && !message.getBackgroundImage().isEmpty()) {
                    defaultCard.setLandscapeImageData(ImageData.builder().setImageUrl(message.getBackgroundImage()).build());
                }
                if (message.getPrimaryButtonLabel() != null && !message.getPrimaryButtonLabel().isEmpty()) {
                    Action.Builder action = Action.builder();
                    if (message.getPrimaryButtonOnClick() != null && !message.getPrimaryButtonOnClick().isEmpty()) {
                        action.setActionUrl(message.getPrimaryButtonOnClick());
                    }
                    Text text = Text.builder().setText(message.getPrimaryButtonLabel()).setHexColor(actionLabelColor).build();
                    action.setButton(Button.builder().setText(text).setButtonHexColor(actionBgColor).build());
                    defaultCard.setPrimaryAction(action.build());
                }
                // The secondary button uses the same label and background colors as the primary
                // button.
                if (message.getSecondaryButtonLabel() != null && !message.getSecondaryButtonLabel().isEmpty()) {
                    Action.Builder action = Action.builder();
                    if (message.getSecondaryButtonOnClick() != null && !message.getSecondaryButtonOnClick().isEmpty()) {
                        action.setActionUrl(message.getSecondaryButtonOnClick());
                    }
                    Text text = Text.builder().setText(message.getSecondaryButtonLabel()).setHexColor(actionLabelColor).build();
                    action.setButton(Button.builder().setText(text).setButtonHexColor(actionBgColor).build());
                    defaultCard.setSecondaryAction(action.build());
                }
                inAppMessage = defaultCard.build(metaData, null);

        }
        return inAppMessage;
    }

    @Override
    public void onEventRaised(String key, Map<String, Object> segmentation, UserDetails userDetails, UtilsTime.Instant eventTime, boolean isDuplicate, boolean isTemporaryId) {
        // Events raised before enabling are not forwarded, so the flows object only sees events
        // that come after initFinished.
        if (!isEnabled) {
            return;
        }
        flows.onEventRaised(key, segmentation, userDetails, eventTime, isDuplicate, isTemporaryId);
    }

    /**
     * Class for all Interactive Messaging interface methods
     */
    public static class IAM {

    }
}
