package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

import sdk.main.core.InAppMessageData;

/**
 * Base of the displayable in-app messages. Each layout overrides the getters of the parts it has;
 * the others stay null.
 */
public abstract class InAppMessage {
    private final CampaignMetadata campaignMetadata;
    private final MessageType messageType;
    @Nullable
    private final Map<String, String> data;
    @Nullable
    protected String font;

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
        return null;
    }

    @Nullable
    public Text getBody() {
        return null;
    }

    @Nullable
    public ImageData getImageData() {
        return null;
    }

    @Nullable
    public Action getAction() {
        return null;
    }

    @Nullable
    public String getBackgroundHexColor() {
        return null;
    }

    @Nullable
    public String getCouponCode() {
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
        InAppMessageData details = new InAppMessageData();
        details.id = campaignMetadata.getMessageId();
        details.type = messageType.name();
        details.couponCode = getCouponCode();
        details.theme.bgColor = getBackgroundHexColor();
        details.theme.font = getFont();
        if (getTitle() != null) {
            details.title = getTitle().getText();
            details.theme.titleColor = getTitle().getHexColor();
        }
        if (getBody() != null) {
            details.description = getBody().getText();
            details.theme.descriptionColor = getBody().getHexColor();
        }
        if (getImageData() != null) {
            details.image = getImageData().getImageUrl();
        }
        if (getAction() != null) {
            details.action = getAction().getActionUrl();
            if (getAction().getButton() != null) {
                details.primaryButtonLabel = getAction().getButton().getText().getText();
                details.theme.actionBgColor = getAction().getButton().getButtonHexColor();
                details.theme.actionLabelColor = getAction().getButton().getText().getHexColor();
            }
        }
        return details;
    }
}
