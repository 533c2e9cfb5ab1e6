package sdk.main.core;

import java.util.HashMap;
import java.util.Map;

/**
 * A user: the id that recordLogin makes the user id, and the profile's properties that
 * updateProfile sends.
 */
public class UserDetails {
    private final String userId;
    private final Map<String, Object> properties;

    public UserDetails(String userId) {
        this(userId, new HashMap<>());
    }

    public UserDetails(String userId, Map<String, Object> properties) {
        this.userId = userId;
        this.properties = properties;
    }

    public String getUserId() {
        return userId;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
