package sdk.main.core.inappmessaging.display.internal;

/**
 * The room a message's image may take on the screen it is shown on.
 */
public class InAppMessageLayoutConfig {
    private final int maxImageWidth;
    private final int maxImageHeight;

    public InAppMessageLayoutConfig(int maxImageWidth, int maxImageHeight) {
        this.maxImageWidth = maxImageWidth;
        this.maxImageHeight = maxImageHeight;
    }

    public int getMaxImageWidth() {
        return maxImageWidth;
    }

    public int getMaxImageHeight() {
        return maxImageHeight;
    }
}
