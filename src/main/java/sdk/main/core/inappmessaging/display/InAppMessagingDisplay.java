/*
 * Shows in-app messages over an activity's content view, one at a time. shownOn marks the display
 * busy from the start of displayMessage, including while an image loads, and shown holds the
 * attached wrapper. attempts is a generation counter, raised by each display attempt and each
 * removal, so an image fetch or attach from an earlier attempt returns without effect. Images are
 * fetched on one background thread, and their results are posted to the main looper before any
 * view is touched. The host must call onActivityResumed and onActivityPaused, which remove a
 * message that no longer belongs on screen.
 */
package sdk.main.core.inappmessaging.display;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import sdk.main.core.InAppListener;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingDismissType;
import sdk.main.core.inappmessaging.InAppMessagingDisplayCallbacks.InAppMessagingErrorReason;
import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BannerBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.BindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.CardBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.CouponBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.ImageOnlyBindingWrapper;
import sdk.main.core.inappmessaging.display.internal.bindingwrappers.ModalBindingWrapper;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Shows one in-app message at a time over an activity, in the layout of its type. The image of an
 * image URL is fetched first; a message whose image can't be fetched is not shown. A shown message
 * goes when it is dismissed or clicked, and when its activity pauses.
 */
public class InAppMessagingDisplay {
    /**
     * Posts image results to the main thread, since the view work in attach must run there.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so image fetches run one at a time in the order they were asked for.
     */
    private final ExecutorService imageLoader = Executors.newSingleThreadExecutor();
    private InAppListener listener;
    /**
     * Set only once a wrapper is attached to the activity; removeShown detaches it.
     */
    private BindingWrapper shown;
    /**
     * Non-null while a message is shown or waiting for its image; displayMessage refuses new
     * messages until removeShown clears it.
     */
    private Activity shownOn;
    /** Counts display attempts; an image fetched for an earlier attempt is dropped. */
    private int attempts = 0;
    /**
     * Comes from the latest inflate; attach adds it to the root view's tree observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private InAppMessagingDisplay() {
    }

    public static InAppMessagingDisplay injectedInit(Application application) {
        return new InAppMessagingDisplay();
    }

    public void setListener(InAppListener listener) {
        this.listener = listener;
    }

    /**
     * Resuming another activity drops a message shown, or still loading, on the previous one. For
     * example, an image pending for A is discarded when B resumes, because removeShown raises
     * attempts.
     */
    public void onActivityResumed(Activity activity) {
        if (activity != null && activity != shownOn) {
            removeShown();
        }
    }

    /**
     * Only the activity holding the message clears it; pauses of other activities are ignored.
     */
    public void onActivityPaused(Activity activity) {
        if (activity != null && activity == shownOn) {
            removeShown();
        }
    }

    /** Shows message over activity unless one is shown, or being made ready, already. */
    public void displayMessage(Activity activity, InAppMessage message, InAppMessagingDisplayCallbacks callbacks) {
        // A busy display drops the new message silently, with no callback.
        if (shownOn != null) {
            return;
        }
        shownOn = activity;
        // Example: attempts goes from 4 to 5 and this call keeps 5. If removeShown runs before the
        // image arrives, attempts becomes 6 and the posted result returns early.
        int attempt = ++attempts;
        BindingWrapper wrapper;
        try {
            // A failure while building the views frees the slot and reports RENDER_ERROR.
            wrapper = inflate(activity, message, callbacks);
        } catch (Exception e) {
            shownOn = null;
            callbacks.displayErrorEncountered(InAppMessagingErrorReason.RENDER_ERROR);
            return;
        }
        // With image data but a null URL, fetch gets null, new URL throws, and the message ends
        // with IMAGE_FETCH_ERROR.
        String imageUrl = message.getImageData() == null ? null : message.getImageData().getImageUrl();
        if (message.getImageData() == null) {
            attach(attempt, activity, wrapper, message, callbacks);
            return;
        }
        imageLoader.execute(() -> {
            Bitmap bitmap = fetch(imageUrl);
            mainHandler.post(() -> {
                // A stale result returns without a callback and without touching shownOn, which a
                // newer attempt may now own.
                if (attempt != attempts) {
                    return;
                }
                if (bitmap == null) {
                    // The slot is freed before reporting, so the callback may show another message
                    // at once.
                    shownOn = null;
                    callbacks.displayErrorEncountered(InAppMessagingErrorReason.IMAGE_FETCH_ERROR);
                    return;
                }
                wrapper.getImageView().setImageBitmap(bitmap);
                attach(attempt, activity, wrapper, message, callbacks);
            });
        });
    }

    private BindingWrapper inflate(Activity activity, InAppMessage message, InAppMessagingDisplayCallbacks callbacks) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The layout gets 80% of the screen width and 60% of its height; a 1080×2340 screen gives
        // 864×1404.
        InAppMessageLayoutConfig config = new InAppMessageLayoutConfig(metrics.widthPixels * 4 / 5, metrics.heightPixels * 3 / 5);
        BindingWrapper wrapper;
        switch (message.getMessageType()) {
            case MODAL:
                wrapper = new ModalBindingWrapper(config, activity.getLayoutInflater(), message);
                break;
            case IMAGE_ONLY:
                wrapper = new ImageOnlyBindingWrapper(config, activity.getLayoutInflater(), message);
                break;
            case BANNER:
                wrapper = new BannerBindingWrapper(config, activity.getLayoutInflater(), message);
                break;
            case COUPON:
                wrapper = new CouponBindingWrapper(config, activity.getLayoutInflater(), message);
                break;
            // Any type without its own case, card included, uses the card layout.
            default:
                wrapper = new CardBindingWrapper(config, activity.getLayoutInflater(), message);
        }
        Map<Action, View.OnClickListener> actionListeners = new HashMap<>();
        // The primary action, plus a card's secondary action; null actions get no listener.
        Action[] actions = {message.getAction(), message instanceof CardMessage ? ((CardMessage) message).getSecondaryAction() : null};
        for (Action action : actions) {
            if (action != null) {
                // The view is removed before the click is reported and before the action URL
                // opens.
                actionListeners.put(action, v -> {
                    removeShown();
                    callbacks.messageClicked(action);
                    open(activity, action.getActionUrl());
                });
            }
        }
        // An effectively final copy of wrapper, so that the dismiss lambda can compare against its
        // root view.
        BindingWrapper bound = wrapper;
        layoutListener = wrapper.inflate(actionListeners, v -> {
            removeShown();
            // A dismiss coming from the root view itself counts as BACK; from any other view it
            // counts as CLICK.
            callbacks.messageDismissed(v == bound.getRootView() ? InAppMessagingDismissType.BACK : InAppMessagingDismissType.CLICK);
        });
        if (wrapper.canSwipeToDismiss()) {
            wrapper.getDialogView().setOnTouchListener(new View.OnTouchListener() {
                private float downX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        downX = event.getRawX();
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            && Math.abs(event.getRawX() - downX) > Math.max(v.getWidth() / 3f, 100f)) {
                        removeShown();
                        callbacks.messageDismissed(InAppMessagingDismissType.SWIPE);
                        return true;
                    }
                    return false;
                }
            });
        }
        return wrapper;
    }

    private void attach(int attempt, Activity activity, BindingWrapper wrapper, InAppMessage message, InAppMessagingDisplayCallbacks callbacks) {
        // Skips an attach that was superseded, for example by a removal while the image was
        // loading.
        if (attempt != attempts) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Covers the whole content area, on top of the activity's own views.
        content.addView(wrapper.getRootView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wrapper.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        wrapper.getRootView().requestFocus();
        shown = wrapper;
        // The impression is reported only after the view is attached; the optional listener then
        // receives the message details.
        callbacks.impressionDetected();
        if (listener != null) {
            listener.onMessageShown(message.getDetails());
        }
    }

    private void removeShown() {
        // Raises attempts even when nothing is attached, which discards a pending image fetch.
        attempts++;
        if (shown != null) {
            ViewGroup root = shown.getRootView();
            // The root is detached only if it still has a parent.
            if (root.getParent() != null) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
        }
        shown = null;
        shownOn = null;
    }

    private static Bitmap fetch(String imageUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            // Any status outside 200–299 gives null; for example, 304 / 100 is 3.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                // decodeStream returns null for data it can't decode, which the caller reports as
                // IMAGE_FETCH_ERROR.
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void open(Activity activity, String actionUrl) {
        // A null or empty URL makes the click only dismiss the message.
        if (TextUtils.isEmpty(actionUrl)) {
            return;
        }
        try {
            // If no activity can handle the URI, the exception is swallowed and nothing opens.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
        } catch (Exception ignored) {
        }
    }
}
