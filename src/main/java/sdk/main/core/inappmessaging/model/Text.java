/*
 * A text string and its colour, both optional and unchecked. Equality covers both fields, so
 * Button and Action equality depend on them.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/** A text of an in-app message with its colour. */
public class Text {
    @Nullable
    private final String text;
    @Nullable
    private final String hexColor;

    private Text(@Nullable String text, @Nullable String hexColor) {
        this.text = text;
        this.hexColor = hexColor;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getHexColor() {
        return hexColor;
    }

    @Override
    public int hashCode() {
        // Both fields may be null; each null hashes to 0.
        return Objects.hashCode(text) + Objects.hashCode(hexColor);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Text)) {
            return false;
        }
        Text rhs = (Text) obj;
        // Compares the colour strings as given, so the same colour in upper and lower case counts
        // as unequal.
        return Objects.equals(text, rhs.text) && Objects.equals(hexColor, rhs.hexColor);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        @Nullable
        String text;
        @Nullable
        String hexColor;

        public Builder setText(@Nullable String text) {
            this.text = text;
            return this;
        }

        public Builder setHexColor(@Nullable String hexColor) {
            this.hexColor = hexColor;
            return this;
        }

        public Text build() {
            // Builds even with a null text. bindText then hides the view.
            return new Text(text, hexColor);
        }
    }
}
