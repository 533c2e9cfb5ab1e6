package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.usermost.android.sdk.R;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.ImageData;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.Text;

/**
 * Binds a message to the views of its layout. inflate builds the views, with a listener for each
 * action and one for dismissal.
 */
public abstract class BindingWrapper {
    protected final InAppMessage message;
    protected final InAppMessageLayoutConfig config;
    protected final LayoutInflater inflater;

    private ViewGroup rootView;
    private View dialogView;
    private ImageView imageView;
    @Nullable
    private View.OnClickListener dismissListener;
    /** Removes itself after the first layout pass. */
    protected final ViewTreeObserver.OnGlobalLayoutListener layoutDoneListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    };

    protected BindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        this.config = config;
        this.inflater = inflater;
        this.message = message;
    }

    @NonNull
    public abstract ViewTreeObserver.OnGlobalLayoutListener inflate(@NonNull Map<Action, View.OnClickListener> actionListeners, @Nullable View.OnClickListener dismissListener);

    @NonNull
    public InAppMessageLayoutConfig getConfig() {
        return config;
    }

    @NonNull
    public ImageView getImageView() {
        return imageView;
    }

    @NonNull
    public ViewGroup getRootView() {
        return rootView;
    }

    @NonNull
    public View getDialogView() {
        return dialogView;
    }

    @Nullable
    public View.OnClickListener getDismissListener() {
        return dismissListener;
    }

    /**
     * Inflates layout and binds the parts every layout has: the root, which the back key
     * dismisses, the content, the image and, where the layout has one, the collapse button.
     */
    protected View inflateRoot(int layout, @Nullable View.OnClickListener dismissListener) {
        View v = inflater.inflate(layout, null);
        InAppRelativeLayout root = v.findViewById(R.id.message_root);
        root.setDismissListener(dismissListener);
        rootView = root;
        dialogView = v.findViewById(R.id.message_content_root);
        imageView = v.findViewById(R.id.image_view);
        View collapseButton = v.findViewById(R.id.collapse_button);
        if (collapseButton != null) {
            collapseButton.setOnClickListener(dismissListener);
        }
        this.dismissListener = dismissListener;
        return v;
    }

    public boolean canSwipeToDismiss() {
        return false;
    }

    /** Shows text in view with its colour and font, or hides view when the text is empty. */
    protected static void bindText(TextView view, @Nullable Text text, @Nullable Typeface font) {
        if (text == null || TextUtils.isEmpty(text.getText())) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(text.getText());
        view.setTypeface(font);
        if (!TextUtils.isEmpty(text.getHexColor())) {
            view.setTextColor(Color.parseColor(text.getHexColor()));
        }
    }

    /** Shows the button of action with its listener, or hides view when the action has none. */
    protected static void bindButton(android.widget.Button view, @Nullable Action action,
                                     Map<Action, View.OnClickListener> actionListeners, @Nullable Typeface font) {
        if (action == null || action.getButton() == null) {
            view.setVisibility(View.GONE);
            return;
        }
        bindText(view, action.getButton().getText(), font);
        bindBackground(view, action.getButton().getButtonHexColor());
        view.setOnClickListener(actionListeners.get(action));
    }

    /** Shows view when the image has a URL; the display fetches the image into it. */
    protected void bindImage(ImageView view, @Nullable ImageData imageData) {
        boolean hasImage = imageData != null && !TextUtils.isEmpty(imageData.getImageUrl());
        view.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        view.setMaxHeight(config.getMaxImageHeight());
        view.setMaxWidth(config.getMaxImageWidth());
    }

    protected static void bindBackground(View view, @Nullable String hexColor) {
        if (!TextUtils.isEmpty(hexColor)) {
            view.setBackgroundColor(Color.parseColor(hexColor));
        }
    }
}
