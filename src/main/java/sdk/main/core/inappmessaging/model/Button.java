/*
 * The label and optional colour of an action's button. Builder rejects a missing label, so a built
 * button always has a Text, though that Text's string may be null. Equality and hash cover both
 * fields, which makes Action equality depend on them too.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/** The button of an action: its label and background colour. */
public class Button {
    /**
     * Never null once built, because Builder.build throws when the text is missing.
     */
    private final Text text;
    @Nullable
    private final String buttonHexColor;

    private Button(Text text, @Nullable String buttonHexColor) {
        this.text = text;
        this.buttonHexColor = buttonHexColor;
    }

    public Text getText() {
        return text;
    }

    @Nullable
    public String getButtonHexColor() {
        return buttonHexColor;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null colour, consistent with the Objects.equals used in
        // equals.
        return Objects.hashCode(text) + Objects.hashCode(buttonHexColor);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Button)) {
            return false;
        }
        Button rhs = (Button) obj;
        // A null colour equals only another null colour.
        return Objects.equals(text, rhs.text) && Objects.equals(buttonHexColor, rhs.buttonHexColor);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        @Nullable
        Text text;
        @Nullable
        String buttonHexColor;

        public Builder setText(@Nullable Text text) {
            this.text = text;
            return this;
        }

        public Builder setButtonHexColor(@Nullable String buttonHexColor) {
            this.buttonHexColor = buttonHexColor;
            return this;
        }

        public Button build() {
            // This check lets InAppMessage.getDetails call getText().getText() without a null test
            // on the Text.
            if (text == null) {
                throw new IllegalArgumentException("Button model must have text");
            }
            return new Button(text, buttonHexColor);
        }
    }
}
