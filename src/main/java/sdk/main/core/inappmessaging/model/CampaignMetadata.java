/*
 * Identifies a displayed message by message id and communication id, plus a test flag.
 */
package sdk.main.core.inappmessaging.model;

/** Which message, of which communication, a displayed in-app message is. */
public class CampaignMetadata {
    private final String messageId;
    private final String communicationId;
    private final boolean isTestMessage;

    public CampaignMetadata(String messageId, String communicationId, boolean isTestMessage) {
        this.messageId = messageId;
        this.communicationId = communicationId;
        this.isTestMessage = isTestMessage;
    }

    /**
     * getDetails reports this as the message's id.
     */
    public String getMessageId() {
        return messageId;
    }
}
