package sdk.main.core;

import sdk.main.core.inappmessaging.model.message.Theme;

/**
 * The details of a shown in-app message, as InAppMessage.getDetails gives them.
 */
public class InAppMessageData {
    public String id;
    public String type;
    public String title;
    public String description;
    public String image;
    public String action;
    public String primaryButtonLabel;
    public String couponCode;
    public Theme theme = new Theme();
}
