/*
 * Card message with a portrait image in the base imageData and a separate landscape image. The
 * primary action is the base action and the secondary action is kept here. Builder adds the
 * landscape image and secondary action, which the base fill does not copy, and requires a title.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Card in-app message: a title, body, portrait or landscape image and a primary and a secondary
 * button. Its action is the primary one.
 */
public class CardMessage extends InAppMessage {
    /**
     * Set only by Builder.build after fill, never by the base class.
     */
    @Nullable
    private ImageData landscapeImageData;
    @Nullable
    private Action secondaryAction;

    private CardMessage(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
        super(campaignMetadata, MessageType.CARD, appData);
    }

    /** The portrait image, else the landscape one. */
    @Override
    @Nullable
    public ImageData getImageData() {
        // With a null portrait image and a landscape image set, this returns the landscape one.
        // getDetails and the card wrapper therefore use it.
        return imageData != null ? imageData : landscapeImageData;
    }

    @Nullable
    public ImageData getPortraitImageData() {
        return imageData;
    }

    @Nullable
    public ImageData getLandscapeImageData() {
        return landscapeImageData;
    }

    @Nullable
    public Action getPrimaryAction() {
        // The same field as getAction, so getDetails reports the primary action and not the
        // secondary one.
        return action;
    }

    @Nullable
    public Action getSecondaryAction() {
        // Bound by the card wrapper; not included in getDetails.
        return secondaryAction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends InAppMessage.Builder<Builder> {
        @Nullable
        ImageData landscapeImageData;
        @Nullable
        Action secondaryAction;

        public Builder setPortraitImageData(@Nullable ImageData portraitImageData) {
            // The portrait image is stored in the base imageData, so setImageData and this setter
            // overwrite each other.
            return setImageData(portraitImageData);
        }

        public Builder setLandscapeImageData(@Nullable ImageData landscapeImageData) {
            this.landscapeImageData = landscapeImageData;
            return this;
        }

        public Builder setPrimaryAction(@Nullable Action primaryAction) {
            // Shares the base action field, so setAction and this overwrite each other.
            return setAction(primaryAction);
        }

        public Builder setSecondaryAction(@Nullable Action secondaryAction) {
            this.secondaryAction = secondaryAction;
            return this;
        }

        public CardMessage build(CampaignMetadata campaignMetadata, @Nullable Map<String, String> appData) {
            // fill throws when no title was set, before any part is copied.
            CardMessage card = fill(new CardMessage(campaignMetadata, appData), title, "a title");
            // These two fields exist only on the card, so they are copied after fill.
            card.landscapeImageData = landscapeImageData;
            card.secondaryAction = secondaryAction;
            return card;
        }
    }
}
