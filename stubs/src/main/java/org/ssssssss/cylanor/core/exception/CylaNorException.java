package org.ssssssss.cylanor.core.exception;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public class CylaNorException extends RuntimeException {
    public CylaNorException(String message) {
        super(message);
    }
}
