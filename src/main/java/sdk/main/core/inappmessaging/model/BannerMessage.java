package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Banner in-app message: a strip at the top with a title, body and image; tapping it runs its action.
 */
public class BannerMessage extends InAppMessage {
    @Nullable
    private final Text title;
    @Nullable
    private final Text body;
    @Nullable
    private final String backgroundHexColor;
    @Nullable
    private final ImageData imageData;
    @Nullable
    private final Action action;

    private BannerMessage(CampaignMetadata campaignMetadata, Builder builder, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.BANNER, appData);
        this.title = builder.title;
        this.body = builder.body;
        this.backgroundHexColor = builder.backgroundHexColor;
        this.imageData = builder.imageData;
        this.action = builder.action;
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
    public ImageData getImageData() {
        return imageData;
    }

    @Override
    @Nullable
    public Action getAction() {
        return action;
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
        ImageData imageData;
        @Nullable
        Action action;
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

        public Builder setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return this;
        }

        public Builder setAction(@Nullable Action action) {
            this.action = action;
            return this;
        }

        public Builder setFont(@Nullable String font) {
            this.font = font;
            return this;
        }

        public BannerMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            if (title == null) {
                throw new IllegalArgumentException("Banner model must have a title");
            }
            return new BannerMessage(campaignMetadata, this, appData);
        }
    }
}
