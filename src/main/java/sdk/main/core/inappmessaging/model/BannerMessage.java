package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Banner in-app message: a strip at the top with a title, body and image; tapping it runs its
 * action.
 */
public class BannerMessage extends InAppMessage {
    private BannerMessage(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.BANNER, appData);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends InAppMessage.Builder<Builder> {
        public BannerMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            return fill(new BannerMessage(campaignMetadata, appData), title, "a title");
        }
    }
}
