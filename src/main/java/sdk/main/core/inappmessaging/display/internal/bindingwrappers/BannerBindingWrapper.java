/*
 * Inflates the banner layout and fills it from a BannerMessage, with title and body sharing one
 * font. Tapping the banner's content runs the listener mapped to the message's action. It is the
 * only shown wrapper that allows swipe to dismiss.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.usermost.android.sdk.R;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.BannerMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a banner message: title, body and image; tapping the banner runs its action, and a swipe
 * dismisses it.
 */
public class BannerBindingWrapper extends BindingWrapper {
    public BannerBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @NonNull
    @Override
    public ViewTreeObserver.OnGlobalLayoutListener inflate(@NonNull Map<Action, View.OnClickListener> actionListeners, @Nullable View.OnClickListener dismissListener) {
        // Must run first: it sets the root, content and image views that getDialogView and
        // getImageView return below.
        View v = inflateRoot(R.layout.banner_message_layout, dismissListener);
        // Throws ClassCastException if this wrapper was built with any message type other than a
        // banner.
        BannerMessage banner = (BannerMessage) message;
        // Looked up once and passed to both text bindings, so title and body always share the same
        // typeface.
        Typeface font = CouponBindingWrapper.getTypeface(v.getContext(), message.getFont());
        bindText(v.findViewById(R.id.title_txt_view), banner.getTitle(), font);
        bindText(v.findViewById(R.id.description_txt_view), banner.getBody(), font);
        bindBackground(getDialogView(), banner.getBackgroundHexColor());
        bindImage(getImageView(), banner.getImageData());
        // The map is keyed by Action, whose equals compares URL and button. So any equal Action
        // finds the listener, and a missing entry sets no listener.
        getDialogView().setOnClickListener(actionListeners.get(banner.getAction()));
        // Returns the base class's listener, which unregisters itself after the root's first
        // global layout.
        return layoutDoneListener;
    }

    @Override
    public boolean canSwipeToDismiss() {
        // Overrides the base default of false.
        return true;
    }
}
