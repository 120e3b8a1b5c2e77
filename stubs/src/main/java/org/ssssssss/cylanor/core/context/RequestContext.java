package org.ssssssss.cylanor.core.context;

import org.ssssssss.cylanor.core.servlet.MagicHttpServletRequest;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public class RequestContext {
    private static final ThreadLocal<MagicHttpServletRequest> REQUEST = new ThreadLocal<>();

    /** The host sets the request that the current thread serves. */
    public static void setHttpServletRequest(MagicHttpServletRequest request) {
        REQUEST.set(request);
    }

    public static MagicHttpServletRequest getHttpServletRequest() {
        return REQUEST.get();
    }
}
