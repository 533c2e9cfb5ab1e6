/*
 * Image-only message. Its builder requires image data but not a title or action.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Image-only in-app message: an image that may carry an action.
 */
public class ImageOnlyMessage extends InAppMessage {
    private ImageOnlyMessage(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.IMAGE_ONLY, appData);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends InAppMessage.Builder<Builder> {
        public ImageOnlyMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            // Only non-null ImageData is required. A null or empty URL inside it still builds, and
            // the image view is then hidden.
            return fill(new ImageOnlyMessage(campaignMetadata, appData), imageData, "an image");
        }
    }
}
