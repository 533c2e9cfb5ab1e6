package sdk.main.core.inappmessaging;

import sdk.main.core.inappmessaging.model.Action;

/**
 * What happens to a message handed to the display: it is shown, dismissed, clicked, or fails to
 * show. After any of the last three the view is gone.
 */
public interface InAppMessagingDisplayCallbacks {
    enum InAppMessagingDismissType {
        CLICK,
        BACK,
        SWIPE
    }

    enum InAppMessagingErrorReason {
        IMAGE_FETCH_ERROR,
        RENDER_ERROR
    }

    void impressionDetected();

    void messageDismissed(InAppMessagingDismissType dismissType);

    void messageClicked(Action action);

    void displayErrorEncountered(InAppMessagingErrorReason errorReason);
}
