package org.ssssssss.cylanor.core.context;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public class MagicUser {
    private final String username;

    public MagicUser(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
