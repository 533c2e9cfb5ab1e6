package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Image-only in-app message: an image that may carry an action.
 */
public class ImageOnlyMessage extends InAppMessage {
    @Nullable
    private final ImageData imageData;
    @Nullable
    private final Action action;

    private ImageOnlyMessage(CampaignMetadata campaignMetadata, Builder builder, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.IMAGE_ONLY, appData);
        this.imageData = builder.imageData;
        this.action = builder.action;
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
        ImageData imageData;
        @Nullable
        Action action;

        public Builder setImageData(@Nullable ImageData imageData) {
            this.imageData = imageData;
            return this;
        }

        public Builder setAction(@Nullable Action action) {
            this.action = action;
            return this;
        }

        public ImageOnlyMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            if (imageData == null) {
                throw new IllegalArgumentException("ImageOnly model must have an image");
            }
            return new ImageOnlyMessage(campaignMetadata, this, appData);
        }
    }
}
