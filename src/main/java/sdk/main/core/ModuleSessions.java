/*
 * Tracks one open session as a start time in milliseconds, where 0 means no session. It sends user
 * changes through the connection queue. Login and logout also update the core's stored user id and
 * the in-app module, so later requests carry the new identity.
 */
package sdk.main.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Sessions and users: onStart begins a session and onStop ends it with its duration in seconds;
 * login and logout set and clear the user id, and updateProfile sends the user's details.
 */
public class ModuleSessions extends ModuleBase {
    private long sessionStartMs = 0;

    ModuleSessions(CoreInternal coreInternal) {
        super(coreInternal);
    }

    void beginSession() {
        sessionStartMs = UtilsTime.currentTimestampMs();
        _int.connectionQueue_.sendRequest("session_begin", new HashMap<>());
    }

    void endSession() {
        // Calling endSession twice sends only one session_end; the second call only logs.
        if (sessionStartMs == 0) {
            _int.L.e("[ModuleSessions] no session to end");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        // For example, a start at 1000 ms and an end at 4500 ms give a duration of 3.5 seconds.
        params.put("duration", (UtilsTime.currentTimestampMs() - sessionStartMs) / 1000.0);
        sessionStartMs = 0;
        _int.connectionQueue_.sendRequest("session_end", params);
    }

    public void recordLogin(UserDetails user) {
        if (user == null || user.getUserId() == null || user.getUserId().isEmpty()) {
            _int.L.e("[ModuleSessions] login needs a user id");
            return;
        }
        _int.userDetails = user;
        // The id is stored before the login request is queued, so that request's identity already
        // includes it.
        _int.setUserId(user.getUserId());
        _int.connectionQueue_.sendRequest("login", new HashMap<>());
        _int.moduleIAM.updateUserId(user.getUserId());
    }

    public void recordLogout() {
        // Logout is queued before the id is cleared, so the request still carries the old user_id.
        _int.connectionQueue_.sendRequest("logout", new HashMap<>());
        _int.userDetails = null;
        _int.setUserId(null);
        _int.moduleIAM.updateUserId(null);
    }

    public void updateProfile(UserDetails user) {
        _int.userDetails = user;
        Map<String, Object> params = new HashMap<>();
        params.put("profile_id", user.getUserId());
        params.put("properties", user.getProperties());
        _int.connectionQueue_.sendRequest("profile", params);
    }
}
