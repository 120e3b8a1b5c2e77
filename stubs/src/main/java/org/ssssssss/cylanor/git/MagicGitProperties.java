package org.ssssssss.cylanor.git;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
@ConfigurationProperties(prefix = "magic-api.git")
public class MagicGitProperties {
    private String url;
    private String branch;
    private String username;
    private String password;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
