/*
 * Value object for a tap target: an optional URL and an optional button, built only through
 * Builder. Equality and hash cover both fields, so equal actions work as the same key in the
 * listener maps the binding wrappers use.
 */
package sdk.main.core.inappmessaging.model;

import java.util.Objects;

import javax.annotation.Nullable;

/** What tapping a message or its button does: the URL it opens, and the button if it has one. */
public class Action {
    @Nullable
    private final String actionUrl;
    @Nullable
    private final Button button;

    /**
     * Private, so instances come only from Builder.build.
     */
    private Action(@Nullable String actionUrl, @Nullable Button button) {
        this.actionUrl = actionUrl;
        this.button = button;
    }

    @Nullable
    public String getActionUrl() {
        return actionUrl;
    }

    @Nullable
    public Button getButton() {
        return button;
    }

    @Override
    public int hashCode() {
        // Summing two hashes that are each consistent with Objects.equals keeps equal actions at
        // equal hashes. Nulls hash to 0.
        return Objects.hashCode(actionUrl) + Objects.hashCode(button);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Action)) {
            return false;
        }
        Action rhs = (Action) obj;
        // Two actions with no URL and no button are equal.
        return Objects.equals(actionUrl, rhs.actionUrl) && Objects.equals(button, rhs.button);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        @Nullable
        String actionUrl;
        @Nullable
        Button button;

        public Builder setActionUrl(@Nullable String actionUrl) {
            this.actionUrl = actionUrl;
            return this;
        }

        public Builder setButton(@Nullable Button button) {
            this.button = button;
            return this;
        }

        /**
         * No checks: both fields may be null.
         */
        public Action build() {
            return new Action(actionUrl, button);
        }
    }
}
