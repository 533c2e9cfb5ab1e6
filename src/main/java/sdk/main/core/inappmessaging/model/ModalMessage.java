package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Modal in-app message: a centred dialog with a title, body, image and one button.
 */
public class ModalMessage extends InAppMessage {
    private ModalMessage(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.MODAL, appData);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends InAppMessage.Builder<Builder> {
        public ModalMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            return fill(new ModalMessage(campaignMetadata, appData), title, "a title");
        }
    }
}
