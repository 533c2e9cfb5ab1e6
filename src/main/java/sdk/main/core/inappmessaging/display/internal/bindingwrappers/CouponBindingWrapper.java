/*
 * Inflates the coupon-style in-app message view and binds a CouponMessage's code, title,
 * description, colors and image visibility onto views looked up from one layout. inflate must run
 * first: it fills the view fields that the getters and private setters read, and those fields are
 * null before it. The same dismiss listener goes to the collapse button, the root layout and
 * getDismissListener. The listener matched to the message's action goes to the copy button.
 * inflate returns a global-layout listener for the caller to register, and setLayoutListener can
 * replace it.
 */
package sdk.main.core.inappmessaging.display.internal.bindingwrappers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.usermost.android.sdk.R;

import java.util.Map;

import sdk.main.core.inappmessaging.display.internal.InAppMessageLayoutConfig;
import sdk.main.core.inappmessaging.display.internal.layout.InAppRelativeLayout;
import sdk.main.core.inappmessaging.model.Action;
import sdk.main.core.inappmessaging.model.CardMessage;
import sdk.main.core.inappmessaging.model.CouponMessage;
import sdk.main.core.inappmessaging.model.InAppMessage;
import sdk.main.core.inappmessaging.model.MessageType;

public class CouponBindingWrapper extends BindingWrapper
{
    /**
     * This is the listener that inflate returns. Replacing it through setLayoutListener only
     * changes what later calls to inflate return.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ScrollViewAdjustableListener();
    private InAppRelativeLayout couponRoot;
    private ViewGroup couponContentRoot;
    private ImageView imageView;
    private TextView couponCodeTxtView;
    private TextView titleTxtView;
    private TextView descriptionTxtView;
    private Button collapseButton;
    private ImageView copyButton;
    private RelativeLayout couponCodeContainer;

    /**
     * Holds the listener given to the root layout so that getDismissListener can return it. It
     * stays null until a coupon message has been bound.
     */
    @Nullable
    private View.OnClickListener mDismissListener;

    public CouponBindingWrapper(InAppMessageLayoutConfig config, LayoutInflater inflater, InAppMessage message) {
        super(config, inflater, message);
    }

    @NonNull
    @Override
    public ViewTreeObserver.OnGlobalLayoutListener inflate(@NonNull Map<Action, View.OnClickListener> actionListeners, @Nullable View.OnClickListener dismissListener) {
        // The view is inflated with no parent, so the XML root's layout params are not applied
        // until the caller attaches the view.
        View v = inflater.inflate(R.layout.coupon_message_layout, null);
        couponRoot = v.findViewById(R.id.coupon_root);
        couponContentRoot = v.findViewById(R.id.coupon_content_root);
        couponCodeContainer = v.findViewById(R.id.coupon_code_container);
        copyButton = v.findViewById(R.id.copy_btn);

        collapseButton = v.findViewById(R.id.collapse_button);
        // The typeface is resolved before the type check, so it is applied to the text views even
        // when the message is not a coupon.
        Typeface typeface = getTypeface(v.getContext(), message.getFont());
        imageView = v.findViewById(R.id.image_view);
        couponCodeTxtView = v.findViewById(R.id.coupon_txt_view);
        titleTxtView = v.findViewById(R.id.title_txt_view);
        descriptionTxtView = v.findViewById(R.id.description_txt_view);
        titleTxtView.setTypeface(typeface);
        couponCodeTxtView.setTypeface(typeface);
        descriptionTxtView.setTypeface(typeface);


        // Only a coupon message gets its content, image limits, dismiss listener and copy listener
        // bound. For any other type the views keep their layout defaults and mDismissListener
        // stays null, but the collapse button still receives the dismiss listener below.
        if(message.getMessageType().equals(MessageType.COUPON))
        {
            CouponMessage couponMessage = (CouponMessage) message;
            setMessage(couponMessage);
            setLayoutConfig(config);
            setDismissListener(dismissListener);
            // The copy listener is looked up by the message's action. If the map has no entry, get
            // returns null and the copy button is left without a click handler.
            setActionListener(actionListeners.get(couponMessage.getAction()));
        }
        collapseButton.setOnClickListener(dismissListener);

        return layoutListener;
    }

    /**
     * Returns null below API 26, where Resources.getFont is not available. On newer versions the
     * name is looked up as a font resource in the app package. getIdentifier returns 0 for an
     * unknown name, getFont then throws NotFoundException, and the catch falls back to the bundled
     * default font. For example, a name with no matching resource gives id 0 and then the default
     * typeface.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (fontName != null) {
                    int fontResourceId = context.getResources().getIdentifier(fontName, "font", context.getPackageName());
                    return context.getResources().getFont(fontResourceId);
                } else {
                    return context.getResources().getFont(R.font.iranyekanregular);
                }
            } catch (Resources.NotFoundException e) {
                return context.getResources().getFont(R.font.iranyekanregular);
            }
        }
        return null;
    }

    private void setMessage(@NonNull CouponMessage message)
    {
        couponCodeTxtView.setText(message.getCouponCode());

        couponCodeTxtView.setTextColor(Color.parseColor(message.getActionLabelColor()));

        // An empty or null background color leaves the layout's own background in place.
        if(!TextUtils.isEmpty(message.getBackgroundHexColor()))
        {
            couponContentRoot.setBackgroundColor(Color.parseColor(message.getBackgroundHexColor()));
        }

        couponCodeContainer.setBackgroundColor(Color.parseColor(message.getCtaBgColor()));

        // TextUtils.isEmpty treats null as empty, so null or empty title text hides the view with
        // GONE and it takes no space.
        if(!TextUtils.isEmpty(message.getTitle().getText()))
        {
            titleTxtView.setVisibility(View.VISIBLE);
            titleTxtView.setText(message.getTitle().getText());
            titleTxtView.setTextColor(Color.parseColor(message.getTitle().getHexColor()));
        }
        else
        {
            titleTxtView.setVisibility(View.GONE);
        }

        // Unlike the title, the description object itself may be null, and a null object also
        // hides the view.
        if(message.getDescription() == null || (TextUtils.isEmpty(message.getDescription().getText())))
        {
            descriptionTxtView.setVisibility(View.GONE);
        }
        else
        {
            descriptionTxtView.setVisibility(View.VISIBLE);
            descriptionTxtView.setText(message.getDescription().getText());
            descriptionTxtView.setTextColor(Color.parseColor(message.getDescription().getHexColor()));
        }

        // Only visibility is decided here, based on whether an image URL is present.
        if(message.getImageData() == null || TextUtils.isEmpty(message.getImageData().getImageUrl()))
        {
            imageView.setVisibility(View.GONE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the image view when either portrait or landscape data exists. It hides the view only
     * when both are null.
     */
    private void setImage(@NonNull CardMessage cardMessage) {
        if(cardMessage.getPortraitImageData() == null && cardMessage.getLandscapeImageData() == null)
        {
            imageView.setVisibility(View.GONE);
        }
        else
        {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void setLayoutConfig(@NonNull InAppMessageLayoutConfig config)
    {
        // ImageView enforces these maximum sizes only when adjustViewBounds is enabled.
        imageView.setMaxHeight(config.getMaxImageHeight());
        imageView.setMaxWidth(config.getMaxImageWidth());
    }

    private void setActionListener(@Nullable View.OnClickListener listener)
    {
        copyButton.setOnClickListener(listener);
    }

    private void setDismissListener(@Nullable View.OnClickListener listener)
    {
        mDismissListener = listener;
        // The root layout receives the same listener that is stored in the field and attached to
        // the collapse button.
        couponRoot.setDismissListener(listener);
    }

    @NonNull
    @Override
    public InAppMessageLayoutConfig getConfig() {
        return config;
    }

    @NonNull
    @Override
    public ImageView getImageView() {
        return imageView;
    }

    @NonNull
    @Override
    public ViewGroup getRootView() {
        return couponRoot;
    }

    @NonNull
    @Override
    public View getDialogView() {
        return couponContentRoot;
    }

    @Nullable
    @Override
    public View.OnClickListener getDismissListener() {
        return mDismissListener;
    }

    /**
     * Must be called before inflate for the new listener to be the one that inflate returns.
     */
    public void setLayoutListener(@NonNull ViewTreeObserver.OnGlobalLayoutListener layoutListener) {
        this.layoutListener = layoutListener;
    }

    public @NonNull View getCollapseButton() {
        return collapseButton;
    }

    /**
     * Returns true for every coupon message, whatever its content.
     */
    @Override
    public boolean canSwipeToDismiss()
    {
        return true;
    }

    /**
     * This is an inner class because it reads the enclosing wrapper's imageView. That field is set
     * only by inflate, so the listener must be registered after inflate has run.
     */
    public class ScrollViewAdjustableListener implements ViewTreeObserver.OnGlobalLayoutListener {

        // Unregisters itself after the first layout pass.
        @Override
        public void onGlobalLayout() {
            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

}
