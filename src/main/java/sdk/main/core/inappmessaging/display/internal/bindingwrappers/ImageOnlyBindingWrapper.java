/*
 * Inflates the image-only layout and binds only the image. Tapping the image runs the listener
 * mapped to the message's action. No text is bound, so no font is looked up. Dismissal comes from
 * the back key and the collapse button, both set up by inflateRoot.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.usermost.android.sdk.R;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.ImageOnlyMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds an image-only message: the image, which runs its action, and the collapse button.
 */
public class ImageOnlyBindingWrapper extends BindingWrapper {
    public ImageOnlyBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @NonNull
    @Override
    public ViewTreeObserver.OnGlobalLayoutListener inflate(@NonNull Map<Action, View.OnClickListener> actionListeners, @Nullable View.OnClickListener dismissListener) {
        // Must come before getImageView, which returns the image view this call finds.
        View v = inflateRoot(R.layout.image_only_message_layout, dismissListener);
        // Throws ClassCastException for any other message type.
        ImageOnlyMessage imageOnly = (ImageOnlyMessage) message;
        bindImage(getImageView(), imageOnly.getImageData());
        // The listener goes on the image view, not the content view. If the action has no entry,
        // no listener is set.
        getImageView().setOnClickListener(actionListeners.get(imageOnly.getAction()));
        // The same self-removing listener the base class gives every wrapper.
        return layoutDoneListener;
    }
}
