package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Card in-app message: a title, body, portrait or landscape image and a primary and a secondary button.
 */
public class CardMessage extends InAppMessage {
    @Nullable
    private final Text title;
    @Nullable
    private final Text body;
    @Nullable
    private final String backgroundHexColor;
    @Nullable
    private final ImageData portraitImageData;
    @Nullable
    private final ImageData landscapeImageData;
    @Nullable
    private final Action primaryAction;
    @Nullable
    private final Action secondaryAction;

    private CardMessage(CampaignMetadata campaignMetadata, Builder builder, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.CARD, appData);
        this.title = builder.title;
        this.body = builder.body;
        this.backgroundHexColor = builder.backgroundHexColor;
        this.portraitImageData = builder.portraitImageData;
        this.landscapeImageData = builder.landscapeImageData;
        this.primaryAction = builder.primaryAction;
        this.secondaryAction = builder.secondaryAction;
        this.font = builder.font;
    }

    @Override
    @Nullable
    public Text getTitle() {
        return title;
    }

    @Override
    @Nullable
    public Text getBody() {
        return body;
    }

    @Override
    @Nullable
    public String getBackgroundHexColor() {
        return backgroundHexColor;
    }

    @Override
    @Nullable
    public Action getAction() {
        return primaryAction;
    }

    /** The portrait image, else the landscape one. */
    @Override
    @Nullable
    public ImageData getImageData() {
        return portraitImageData != null ? portraitImageData : landscapeImageData;
    }

    @Nullable
    public ImageData getPortraitImageData() {
        return portraitImageData;
    }

    @Nullable
    public ImageData getLandscapeImageData() {
        return landscapeImageData;
    }

    @Nullable
    public Action getSecondaryAction() {
        return secondaryAction;
    }

    @Nullable
    public Action getPrimaryAction() {
        return primaryAction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        @Nullable
        Text title;
        @Nullable
        Text body;
        @Nullable
        String backgroundHexColor;
        @Nullable
        ImageData portraitImageData;
        @Nullable
        ImageData landscapeImageData;
        @Nullable
        Action primaryAction;
        @Nullable
        Action secondaryAction;
        @Nullable
        String font;

        public Builder setTitle(@Nullable Text title) {
            this.title = title;
            return this;
        }

        public Builder setBody(@Nullable Text body) {
            this.body = body;
            return this;
        }

        public Builder setBackgroundHexColor(@Nullable String backgroundHexColor) {
            this.backgroundHexColor = backgroundHexColor;
            return this;
        }

        public Builder setPortraitImageData(@Nullable ImageData portraitImageData) {
            this.portraitImageData = portraitImageData;
            return this;
        }

        public Builder setLandscapeImageData(@Nullable ImageData landscapeImageData) {
            this.landscapeImageData = landscapeImageData;
            return this;
        }

        public Builder setPrimaryAction(@Nullable Action primaryAction) {
            this.primaryAction = primaryAction;
            return this;
        }

        public Builder setSecondaryAction(@Nullable Action secondaryAction) {
            this.secondaryAction = secondaryAction;
            return this;
        }

        public Builder setFont(@Nullable String font) {
            this.font = font;
            return this;
        }

        public CardMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            if (title == null) {
                throw new IllegalArgumentException("Card model must have a title");
            }
            return new CardMessage(campaignMetadata, this, appData);
        }
    }
}
