/*
 * Holds an image URL, which may be null. Two images are equal when their URLs are equal.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/** The image of an in-app message, fetched from its URL when shown. */
public class ImageData {
    @Nullable
    private final String imageUrl;

    private ImageData(@Nullable String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Nullable
    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(imageUrl);
    }

    @Override
    public boolean equals(Object obj) {
        // Two images with null URLs are equal.
        return obj instanceof ImageData && Objects.equals(imageUrl, ((ImageData) obj).imageUrl);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        @Nullable
        String imageUrl;

        public Builder setImageUrl(@Nullable String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ImageData build() {
            // The URL is not checked. bindImage hides the view when it is null or empty.
            return new ImageData(imageUrl);
        }
    }
}
