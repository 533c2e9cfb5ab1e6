/*
 * Inflates the card layout and fills it from a CardMessage. Title, body, background and image are
 * bound as in the other wrappers. Each of the two buttons is shown only when its action has a
 * button, and it gets the listener mapped to that action. The collapse button, if the layout has
 * one, is wired to dismiss by inflateRoot.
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
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;

/**
 * Binds a card message: title, body, image, primary and secondary buttons and the collapse button.
 */
public class CardBindingWrapper extends BindingWrapper {
    public CardBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @NonNull
    @Override
    public ViewTreeObserver.OnGlobalLayoutListener inflate(@NonNull Map<Action, View.OnClickListener> actionListeners, @Nullable View.OnClickListener dismissListener) {
        // Sets the root, content, image and collapse views; the getters used below return them
        // only after this call.
        View v = inflateRoot(R.layout.card_message_layout, dismissListener);
        // Throws ClassCastException when the message is not a CardMessage.
        CardMessage card = (CardMessage) message;
        Typeface font = CouponBindingWrapper.getTypeface(v.getContext(), message.getFont());
        bindText(v.findViewById(R.id.title_txt_view), card.getTitle(), font);
        bindText(v.findViewById(R.id.description_txt_view), card.getBody(), font);
        bindBackground(getDialogView(), card.getBackgroundHexColor());
        // CardMessage.getImageData prefers the portrait image. With a portrait image whose URL is
        // empty and a landscape image with a URL, the view is still hidden.
        bindImage(getImageView(), card.getImageData());
        // Hidden when the primary action is null or has no button.
        bindButton(v.findViewById(R.id.action_button), card.getPrimaryAction(), actionListeners, font);
        // Bound like the primary button. If both actions are equal by value they map to the same
        // listener entry.
        bindButton(v.findViewById(R.id.secondary_button), card.getSecondaryAction(), actionListeners, font);
        // Returns the self-removing layout listener shared by all the wrappers.
        return layoutDoneListener;
    }
}
