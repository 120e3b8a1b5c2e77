package org.ssssssss.cylanor.core.servlet;

import java.util.Map;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public class MagicHttpServletRequest {
    private final Map<String, String> headers;

    public MagicHttpServletRequest(Map<String, String> headers) {
        this.headers = headers;
    }

    public String getHeader(String name) {
        return headers.get(name);
    }
}
