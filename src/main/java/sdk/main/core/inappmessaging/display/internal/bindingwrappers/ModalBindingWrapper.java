/*
 * Inflates the modal layout and fills it from a ModalMessage: title and body in one font,
 * background, image and a single action button. The button shows only when the action carries a
 * Button, and tapping it runs that action's listener. Back and the collapse button dismiss through
 * the listener passed to inflateRoot.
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
import sdk.main.core.inappmessaging.model.ModalMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a modal message: title, body, image, one button and the collapse button.
 */
public class ModalBindingWrapper extends BindingWrapper {
    public ModalBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @NonNull
    @Override
    public ViewTreeObserver.OnGlobalLayoutListener inflate(@NonNull Map<Action, View.OnClickListener> actionListeners, @Nullable View.OnClickListener dismissListener) {
        // Fills in the root, content and image views read through the getters below.
        View v = inflateRoot(R.layout.modal_message_layout, dismissListener);
        // Throws ClassCastException when the message is not a ModalMessage.
        ModalMessage modal = (ModalMessage) message;
        // One typeface for the title, body and button label.
        Typeface font = CouponBindingWrapper.getTypeface(v.getContext(), message.getFont());
        bindText(v.findViewById(R.id.title_txt_view), modal.getTitle(), font);
        bindText(v.findViewById(R.id.description_txt_view), modal.getBody(), font);
        // Left unchanged when the colour is null or empty. Color.parseColor throws on a malformed
        // string.
        bindBackground(getDialogView(), modal.getBackgroundHexColor());
        bindImage(getImageView(), modal.getImageData());
        // Hidden when the modal's action is null or has no button.
        bindButton(v.findViewById(R.id.action_button), modal.getAction(), actionListeners, font);
        // Returns the listener that removes itself after the first layout pass.
        return layoutDoneListener;
    }
}
