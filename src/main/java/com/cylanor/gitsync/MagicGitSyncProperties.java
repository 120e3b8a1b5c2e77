/*
 * Holds the plug-in's settings bound from magic-api.git-sync. These cover whether saves are
 * committed and pushed, an optional replacement remote URL, and three sources of Git accounts: a
 * database table, a per-editor list and one shared credential. In the tests, an editor's account
 * is looked up in that order, and the global magic-api.git account is the last fallback. The
 * nested credential and db objects are created here and have no setters, so Spring binds their
 * keys into these existing instances, and their getters never return null.
 */
package com.cylanor.gitsync;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Git 同步插件配置, 前缀 {@code magic-api.git-sync}。
 */
@ConfigurationProperties(prefix = "magic-api.git-sync")
public class MagicGitSyncProperties {
    /**
     * Defaults to false. With it off, the test writes a file and the remote's head commit stays
     * the same, so a save stays local.
     */
    private boolean autoCommit;
    /**
     * When set, the working copy's origin URL is replaced with this one and pushes go there. When
     * null, origin stays the URL cloned from magic-api.git.url.
     */
    private String remoteUrl;
    /**
     * In the tests, an editor with no database row and no list entry gets this username when it is
     * set with type HTTPS. When it is not set at all, the editor gets the global magic-api.git
     * account.
     */
    private Credential credential = new Credential();
    /**
     * Bound from indexed keys such as credentials[0].user. The tests consult it after the database
     * table and before the shared credential, so a database row for the same user takes
     * precedence.
     */
    private List<UserCredential> credentials = new ArrayList<>();
    /**
     * Consulted only together with a DataSource. In the tests, if the table named here does not
     * exist, the lookup falls through to the credentials list instead of failing.
     */
    private Db db = new Db();

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public Credential getCredential() {
        return credential;
    }

    public List<UserCredential> getCredentials() {
        return credentials;
    }

    public void setCredentials(List<UserCredential> credentials) {
        this.credentials = credentials;
    }

    public Db getDb() {
        return db;
    }

    /**
     * HTTPS is the only value, and type stays null unless it is configured.
     */
    public enum CredentialType {
        HTTPS
    }

    /**
     * 共享凭证, 未匹配到个人凭证时使用。
     */
    public static class Credential {
        private CredentialType type;
        private String username;
        private String password;
        private String remoteUrl;

        public CredentialType getType() {
            return type;
        }

        public void setType(CredentialType type) {
            this.type = type;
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

        public String getRemoteUrl() {
            return remoteUrl;
        }

        public void setRemoteUrl(String remoteUrl) {
            this.remoteUrl = remoteUrl;
        }
    }

    /**
     * 编辑器用户 user 对应的 Git 账号 username/password。
     */
    public static class UserCredential {
        /**
         * Matched against the editor name that the host's AuthorizationInterceptor returns for the
         * request's Magic-Token header, not against the Git username.
         */
        private String user;
        private String username;
        private String password;

        public UserCredential() {
        }

        public UserCredential(String user, String username, String password) {
            this.user = user;
            this.username = username;
            this.password = password;
        }

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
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

    /**
     * 应用 DataSource 中的凭证表: 按 userColumn 查编辑器用户, 取 usernameColumn 与 tokenColumn。
     */
    public static class Db {
        private String table;
        private String userColumn;
        private String usernameColumn;
        /**
         * The value read from this column is handed to Git as the password. In the tests, alice's
         * row gives db-token as the password and db-git as the username.
         */
        private String tokenColumn;

        public String getTable() {
            return table;
        }

        public void setTable(String table) {
            this.table = table;
        }

        public String getUserColumn() {
            return userColumn;
        }

        public void setUserColumn(String userColumn) {
            this.userColumn = userColumn;
        }

        public String getUsernameColumn() {
            return usernameColumn;
        }

        public void setUsernameColumn(String usernameColumn) {
            this.usernameColumn = usernameColumn;
        }

        public String getTokenColumn() {
            return tokenColumn;
        }

        public void setTokenColumn(String tokenColumn) {
            this.tokenColumn = tokenColumn;
        }
    }
}
