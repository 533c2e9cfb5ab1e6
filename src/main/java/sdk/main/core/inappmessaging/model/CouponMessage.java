/*
 * Holds an immutable coupon-style in-app message and turns it into the flat InAppMessageData
 * record used elsewhere. Instances come only from Builder.build. It checks the title and both
 * call-to-action colors, then calls the private constructor, which tags the message as
 * MessageType.COUPON. getDetails starts from the superclass record and fills in text, image,
 * action URL and theme colors. A button on the action overrides the call-to-action colors set on
 * the builder.
 */
package sdk.main.core.inappmessaging.model;

import android.text.TextUtils;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Fields are set once in the constructor. When built through Builder, title is non-null and
 * actionBgColor and actionLabelColor are non-empty, despite the Nullable annotation on
 * actionBgColor.
 */
public class CouponMessage extends InAppMessage {
    @Nullable
    private final ImageData imageData;
    private final Text title;
    private final String couponCode;
    @Nullable
    private final Text description;
    @Nullable
    private final String actionBgColor;
    private final String actionLabelColor;
    @Nullable
    private final String backgroundHexColor;
    @Nullable
    private final Action action;

    @Override
    public int hashCode() {
        // Combines the hashes by addition, so the result does not depend on field order. A null
        // action or any other null field adds 0.
        int result = this.action != null ? action.hashCode() : 0;
        result += Objects.hashCode(imageData);
        // title is dereferenced without a null check, relying on build rejecting a null title.
        result += title.hashCode();
        result += Objects.hashCode(description);
        result += Objects.hashCode(couponCode);
        result += Objects.hashCode(actionBgColor);
        result += Objects.hashCode(actionLabelColor);
        result += Objects.hashCode(backgroundHexColor);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof CouponMessage)) {
            return false;
        }
        CouponMessage rhs = (CouponMessage) obj;
        // Cheap early exit: equal field values give equal sums, so differing hashes prove the
        // messages differ. Equal hashes still need the field checks below.
        if (this.hashCode() != rhs.hashCode()) {
            return false;
        }
        // Null-safe action comparison: both null passes, while exactly one null fails.
        if ((this.action == null && rhs.action != null)
                || (this.action != null && !this.action.equals(rhs.action))) {
            return false;
        }
        if (!this.title.equals(rhs.title)) {
            return false;
        }
        if (!Objects.equals(this.description, rhs.description)) {
            return false;
        }
        if (!Objects.equals(this.couponCode, rhs.couponCode)) {
            return false;
        }
        if (!Objects.equals(this.imageData, rhs.imageData)) {
            return false;
        }
        if (!Objects.equals(this.actionBgColor, rhs.actionBgColor)) {
            return false;
        }
        if (!Objects.equals(this.actionLabelColor, rhs.actionLabelColor)) {
            return false;
        }
        // font and the values held by the superclass take no part in this comparison or in
        // hashCode.
        return Objects.equals(this.backgroundHexColor, rhs.backgroundHexColor);
    }

    private CouponMessage(
            CampaignMetadata campaignMetadata,
            @Nullable ImageData imageData,
            @Nullable Text description,
            Text title,
            String couponCode,
            @Nullable Action action,
            @Nullable String actionBgColor,
            @Nullable String actionLabelColor,
            @Nullable String backgroundHexColor,
            @Nullable String font,
            @Nullable Map<String, String> appData) {
        // The message type is fixed to COUPON here. Campaign metadata and app data go to the
        // superclass.
        super(campaignMetadata, MessageType.COUPON, appData);
        this.imageData = imageData;
        this.title = title;
        this.couponCode = couponCode;
        this.description = description;
        this.actionBgColor = actionBgColor;
        this.actionLabelColor = actionLabelColor;
        this.backgroundHexColor = backgroundHexColor;
        this.font = font;
        this.action = action;
    }

    @Override
    @Nullable
    public ImageData getImageData() {
        return imageData;
    }

    @Override
    @Nullable
    public Action getAction() {
        return action;
    }

    @Override
    public Text getTitle() {
        return title;
    }

    @Override
    public String getCouponCode() {
        return couponCode;
    }

    @Nullable
    public Text getDescription() {
        return description;
    }

    @Nullable
    public String getCtaBgColor() {
        return actionBgColor;
    }

    @Nullable
    public String getActionLabelColor() {
        return actionLabelColor;
    }

    @Override
    @Nullable
    public String getBackgroundHexColor() {
        return backgroundHexColor;
    }

    @Override
    @Nullable
    public String getFont() {
        return font;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public InAppMessageData getDetails() {
        // Starts from the record the superclass fills, then overwrites the coupon-specific fields.
        // getTitle is never null here because build requires a title.
        InAppMessageData response = super.getDetails();
        response.title = getTitle().getText();
        response.theme.titleColor = getTitle().getHexColor();
        response.theme.actionBgColor = getCtaBgColor();
        response.theme.actionLabelColor = getActionLabelColor();
        response.theme.bgColor = getBackgroundHexColor();
        response.theme.font = getFont();
        // Without a description, the description text and color keep whatever the superclass set.
        if(getDescription() != null){
            response.description = getDescription().getText();
            response.theme.descriptionColor = getDescription().getHexColor();
        }
        // A button on the action takes precedence over the builder's CTA colors. For example,
        // setCtaBgColor("#FFFFFF") together with a button color "#000000" yields
        // theme.actionBgColor "#000000".
        if (getAction() != null && getAction().getButton() != null) {
            response.theme.actionBgColor = getAction().getButton().getButtonHexColor();
            response.theme.actionLabelColor = getAction().getButton().getText().getHexColor();
        }
        if (getImageData() != null) {
            response.image = getImageData().getImageUrl();
        }
        // The action URL is copied whenever an action exists, even one without a button. The
        // primary button label comes from the button's text.
        if (getAction() != null) {
            response.action = getAction().getActionUrl();
            if (getAction().getButton() != null) {
                response.primaryButtonLabel = getAction().getButton().getText().getText();
                response.theme.actionBgColor = getAction().getButton().getButtonHexColor();
                response.theme.actionLabelColor = getAction().getButton().getText().getHexColor();
            }
        }
        return response;
    }

    /**
     * Mutable accumulator whose setters return the builder for chaining and perform no checks. All
     * validation happens in build.
     */
    public static class Builder {
        @Nullable
        ImageData imageData;
        @Nullable
        Action action;
        @Nullable
        Text title;
        /**
         * Not checked by build, so a built message may carry a null coupon code.
         */
        String couponCode;
        @Nullable
        Text description;
        @Nullable
        String font;
        @Nullable
        String actionBgColor;
        @Nullable
        String actionLabelColor;
        @Nullable
        String backgroundHexColor;

        public Builder setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return this;
        }

        public Builder setAction(@Nullable Action action) {
            this.action = action;
            return this;
        }

        public Builder setTitle(@Nullable Text title) {
            this.title = title;
            return this;
        }

        public Builder setCouponCode(String couponCode) {
            this.couponCode = couponCode;
            return this;
        }

        public Builder setDescription(@Nullable Text description) {
            this.description = description;
            return this;
        }
        public Builder setFont(@Nullable String font) {
            this.font = font;
            return this;
        }
        public Builder setCtaBgColor(@Nullable String ctaBgColor) {
            this.actionBgColor = ctaBgColor;
            return this;
        }
        public Builder setCtaLabelColor(@Nullable String actionLabelColor) {
            this.actionLabelColor = actionLabelColor;
            return this;
        }

        public Builder setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return this;
        }

        public CouponMessage build(
                CampaignMetadata campaignMetadata,
                @Nullable Map<String, String> appData) {
            // Checks run in order: title, then the CTA background color, then the CTA label color.
            // TextUtils.isEmpty rejects both null and zero-length color strings.
            if (title == null) {
                throw new IllegalArgumentException("Coupon model must have a title");
            }
            if (TextUtils.isEmpty(actionBgColor)) {
                throw new IllegalArgumentException("Coupon model must have a background color");
            }
            if (TextUtils.isEmpty(actionLabelColor)) {
                throw new IllegalArgumentException("");
            }
            // The constructor takes description before title, which differs from the field order,
            // so keep the argument positions aligned when editing.
            return new CouponMessage(campaignMetadata, imageData, description, title, couponCode, action, actionBgColor, actionLabelColor, backgroundHexColor, font, appData);
        }
    }
}
