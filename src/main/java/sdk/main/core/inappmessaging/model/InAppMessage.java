/*
 * Base class for all message layouts. It holds the campaign metadata and type from the
 * constructor, plus the optional parts that Builder.fill copies in: font, title, body, image,
 * action and background. getDetails flattens these into an InAppMessageData. It reads through the
 * getters, so subclass overrides such as CardMessage's image choice show up in the result. The
 * generic Builder lets each subclass's setters return that subclass's builder.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Base of the displayable in-app messages, holding the parts the layouts share; a part a layout
 * lacks stays null.
 */
public abstract class InAppMessage {
    private final CampaignMetadata campaignMetadata;
    private final MessageType messageType;
    @Nullable
    private final Map<String, String> data;
    /**
     * Non-final because Builder.fill assigns these parts after construction.
     */
    @Nullable
    protected String font;
    @Nullable
    protected Text title;
    @Nullable
    protected Text body;
    @Nullable
    protected ImageData imageData;
    /**
     * For a card this is the primary action.
     */
    @Nullable
    protected Action action;
    @Nullable
    protected String backgroundHexColor;

    /**
     * The subclasses shown pass their own fixed MessageType here.
     */
    public InAppMessage(CampaignMetadata campaignMetadata, MessageType messageType, @Nullable Map<String, String> data) {
        this.campaignMetadata = campaignMetadata;
        this.messageType = messageType;
        this.data = data;
    }

    public CampaignMetadata getCampaignMetadata() {
        return campaignMetadata;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    @Nullable
    public Text getTitle() {
        return title;
    }

    @Nullable
    public Text getBody() {
        return body;
    }

    @Nullable
    public ImageData getImageData() {
        return imageData;
    }

    @Nullable
    public Action getAction() {
        return action;
    }

    @Nullable
    public String getBackgroundHexColor() {
        return backgroundHexColor;
    }

    @Nullable
    public String getCouponCode() {
        // Always null here. getDetails reports whatever value an override returns.
        return null;
    }

    @Nullable
    public String getFont() {
        return font;
    }

    /**
     * The message's id, type, texts, image, action and theme, as the listener of Config hears them.
     */
    public InAppMessageData getDetails() {
        // Parts that are missing stay unset in the result, because each is copied only inside a
        // null check.
        InAppMessageData details = new InAppMessageData();
        details.id = campaignMetadata.getMessageId();
        // Uses the enum constant's name, for example BANNER.
        details.type = messageType.name();
        details.couponCode = getCouponCode();
        details.theme.bgColor = getBackgroundHexColor();
        details.theme.font = getFont();
        // Title text and title colour are set together, or neither is.
        if (getTitle() != null) {
            details.title = getTitle().getText();
            details.theme.titleColor = getTitle().getHexColor();
        }
        if (getBody() != null) {
            details.description = getBody().getText();
            details.theme.descriptionColor = getBody().getHexColor();
        }
        // A card whose portrait image is null reports its landscape image URL here.
        if (getImageData() != null) {
            details.image = getImageData().getImageUrl();
        }
        // Only the message's one action is reported; a card's secondary action is left out.
        if (getAction() != null) {
            details.action = getAction().getActionUrl();
            if (getAction().getButton() != null) {
                // Button.build guarantees a Text here, but the label string may still be null.
                details.primaryButtonLabel = getAction().getButton().getText().getText();
                details.theme.actionBgColor = getAction().getButton().getButtonHexColor();
                details.theme.actionLabelColor = getAction().getButton().getText().getHexColor();
            }
        }
        return details;
    }

    /**
     * Collects the parts the layouts share; each layout's build checks the parts it requires.
     */
    public abstract static class Builder<B extends Builder<B>> {
        @Nullable
        Text title;
        @Nullable
        Text body;
        @Nullable
        String font;
        @Nullable
        String backgroundHexColor;
        @Nullable
        ImageData imageData;
        @Nullable
        Action action;

        /**
         * The unchecked cast holds only while every subclass names itself as B, as each shown
         * message Builder does.
         */
        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }

        public B setTitle(@Nullable Text title) {
            this.title = title;
            return self();
        }

        public B setBody(@Nullable Text body) {
            this.body = body;
            return self();
        }

        public B setFont(@Nullable String font) {
            this.font = font;
            return self();
        }

        public B setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return self();
        }

        public B setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return self();
        }

        public B setAction(@Nullable Action action) {
            this.action = action;
            return self();
        }

        /** Gives message the collected parts; throws when the layout's required part is missing. */
        <M extends InAppMessage> M fill(M message, @Nullable Object required, String requiredName) {
            // The message object is already built for its type, so the error text names the type,
            // for example "... model must have a title". The check runs before any part is copied.
            if (required == null) {
                throw new IllegalArgumentException(message.getMessageType() + " model must have " + requiredName);
            }
            // Only the base parts are copied. Subclass builders copy their own extra fields after
            // this returns.
            message.title = title;
            message.body = body;
            message.font = font;
            message.backgroundHexColor = backgroundHexColor;
            message.imageData = imageData;
            message.action = action;
            return message;
        }
    }
}
