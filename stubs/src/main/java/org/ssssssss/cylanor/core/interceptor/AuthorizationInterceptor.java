package org.ssssssss.cylanor.core.interceptor;

import org.ssssssss.cylanor.core.context.MagicUser;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public interface AuthorizationInterceptor {
    MagicUser getUserByToken(String token);
}
