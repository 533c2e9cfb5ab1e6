package sdk.main.core.inappmessaging.model.message;

/**
 * Colours and font of an in-app message: the default theme of Config, the theme of a received
 * IAMMessage (read by Gson) and the theme in a shown message's details.
 */
public class Theme {
    public String titleColor;
    public String descriptionColor;
    public String actionLabelColor;
    public String actionBgColor;
    public String bgColor;
    public String font;

    public String getTitleColor() {
        return titleColor;
    }

    public String getDescriptionColor() {
        return descriptionColor;
    }

    public String getActionLabelColor() {
        return actionLabelColor;
    }

    public String getActionBgColor() {
        return actionBgColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getFont() {
        return font;
    }
}
