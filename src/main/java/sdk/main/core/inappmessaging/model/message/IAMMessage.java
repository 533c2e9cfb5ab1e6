/*
 * Plain data class for one server message, filled by Gson through its fields. Only id and
 * showCount can change after parsing, through setId, setShowCount and decreaseShowCount. Each
 * other field stays null when absent from the JSON.
 */
package sdk.main.core.inappmessaging.model.message;

import java.util.Date;

/**
 * An in-app message as the server sends it in a JSON list, read by Gson. showCount is how many
 * more times it may be shown.
 */
public class IAMMessage {
    private String id;
    private String communicationId;
    private String layout;
    private String title;
    private String description;
    private String image;
    private String backgroundImage;
    private String primaryButtonLabel;
    private String primaryButtonOnClick;
    private String secondaryButtonLabel;
    private String secondaryButtonOnClick;
    private String couponCode;
    /**
     * Null when the JSON has no theme.
     */
    private Theme theme;
    private Date endDate;
    /**
     * Gson runs the implicit no-argument constructor, so a message without showCount starts at 1.
     */
    private int showCount = 1;

    public String getId() {
        return id;
    }

    /**
     * The only setter besides those for showCount. The id can be replaced after parsing.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCommunicationId() {
        return communicationId;
    }

    public String getLayout() {
        return layout;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getPrimaryButtonLabel() {
        return primaryButtonLabel;
    }

    public String getPrimaryButtonOnClick() {
        return primaryButtonOnClick;
    }

    public String getSecondaryButtonLabel() {
        return secondaryButtonLabel;
    }

    public String getSecondaryButtonOnClick() {
        return secondaryButtonOnClick;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public Theme getTheme() {
        return theme;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public void decreaseShowCount() {
        // No lower bound: at 0 this gives -1.
        showCount--;
    }
}
