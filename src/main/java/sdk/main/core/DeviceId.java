package sdk.main.core;

import java.util.UUID;

/**
 * The device id, made once and kept in the store that CoreProxy.displayMessage reads.
 */
class DeviceId {
    private final String id;

    DeviceId(SharedPref sharedPref) {
        String stored = sharedPref.getPreference(SharedPref.DEVICE_ID);
        if (stored == null || stored.isEmpty()) {
            stored = UUID.randomUUID().toString();
            sharedPref.setPreference(SharedPref.DEVICE_ID, stored);
        }
        id = stored;
    }

    String getId() {
        return id;
    }

    /** An id that is not made yet is a temporary one. */
    boolean temporaryIdModeEnabled() {
        return id == null || id.isEmpty();
    }
}
