package org.ssssssss.cylanor.core.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
@ConfigurationProperties(prefix = "magic-api")
public class CylaNorProperties {
    private final ResourceConfig resource = new ResourceConfig();

    public ResourceConfig getResource() {
        return resource;
    }

    public static class ResourceConfig {
        private String location;
        private boolean readonly;

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = location;
        }

        public boolean isReadonly() {
            return readonly;
        }

        public void setReadonly(boolean readonly) {
            this.readonly = readonly;
        }
    }
}
