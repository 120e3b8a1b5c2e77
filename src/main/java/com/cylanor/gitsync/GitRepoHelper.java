/*
 * Keeps a local JGit working copy in step with its remote and picks the credentials for each
 * remote call. resolveRepoDir locates the repository and ensureRepo clones it when none is found.
 * pull and commitAndPush reopen the repository on every call, first let applyRemoteUrl rewrite
 * origin, and then take credentials from credentialProvider. Credentials for an editor user come
 * from a database row, then a per-user config entry, then an HTTPS section credential, then the
 * global magic-api.git account. currentEditorUsername turns the request's token into the editor
 * name that callers pass to these methods.
 */
package com.cylanor.gitsync;

import java.io.File;

import javax.sql.DataSource;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.core.JdbcTemplate;
import org.ssssssss.cylanor.core.config.CylaNorProperties;
import org.ssssssss.cylanor.core.context.MagicUser;
import org.ssssssss.cylanor.core.context.RequestContext;
import org.ssssssss.cylanor.core.interceptor.AuthorizationInterceptor;
import org.ssssssss.cylanor.core.servlet.MagicHttpServletRequest;
import org.ssssssss.cylanor.git.MagicGitProperties;

/**
 * Git 仓库操作的统一入口: 克隆、拉取、提交推送以及凭证解析。
 * <p>
 * 从 {@code magic-api.git} 读地址/分支/账号, 凭证与远程地址覆盖取自 {@code magic-api.git-sync},
 * 工作目录取 {@code magic-api.resource.location}。
 */
public class GitRepoHelper {
    private static final Logger log = LoggerFactory.getLogger(GitRepoHelper.class);

    /**
     * Request header read by currentEditorUsername to find the logged-in editor.
     */
    private static final String TOKEN_HEADER = "Magic-Token";

    private final MagicGitProperties gitProperties;
    private final CylaNorProperties cylaNorProperties;
    private final MagicGitSyncProperties syncProperties;
    /**
     * Resolved lazily through getIfAvailable on each lookup, so the helper works in applications
     * without a DataSource.
     */
    private final ObjectProvider<DataSource> dataSourceProvider;
    private final AuthorizationInterceptor authorizationInterceptor;

    public GitRepoHelper(MagicGitProperties gitProperties,
                         CylaNorProperties cylaNorProperties,
                         MagicGitSyncProperties syncProperties,
                         ObjectProvider<DataSource> dataSourceProvider,
                         AuthorizationInterceptor authorizationInterceptor) {
        this.gitProperties = gitProperties;
        this.cylaNorProperties = cylaNorProperties;
        this.syncProperties = syncProperties;
        this.dataSourceProvider = dataSourceProvider;
        this.authorizationInterceptor = authorizationInterceptor;
    }

    /**
     * 返回本地仓库目录(含 .git); 配置位置不是仓库时查找各磁盘根目录下的 data/magic-api, 都没有则返回 null。
     */
    public File resolveRepoDir() {
        String location = cylaNorProperties.getResource().getLocation();
        // A configured location is used only if it already contains a .git entry; a configured but
        // uninitialised directory falls through to the root search.
        if (location != null && !location.trim().isEmpty()) {
            File configured = new File(location.trim());
            if (new File(configured, ".git").exists()) {
                return configured;
            }
        }
        // Roots are tried in listRoots order and the first one holding data/magic-api/.git wins;
        // on Unix there is a single root, so this checks /data/magic-api.
        for (File fsRoot : File.listRoots()) {
            File gitDefault = new File(fsRoot, "data/magic-api");
            if (new File(gitDefault, ".git").exists()) {
                return gitDefault;
            }
        }
        return null;
    }

    /**
     * 本地仓库不存在时从远程克隆到 magic-api.resource.location (未配置时为 /data/magic-api); 已存在则直接返回。
     */
    public File ensureRepo() throws Exception {
        File dir = resolveRepoDir();
        if (dir != null) {
            return dir;
        }
        String location = cylaNorProperties.getResource().getLocation();
        // With no configured location the clone goes to /data/magic-api, which the root search in
        // resolveRepoDir then finds on later calls.
        File target = new File(location != null && !location.trim().isEmpty() ? location.trim() : "/data/magic-api");
        log.info("CylaNor Git 本地仓库不存在，开始克隆 {} 到 {}", gitProperties.getUrl(), target.getAbsolutePath());
        // The clone uses the global account because no editor user exists at this point; the Git
        // handle is closed at once and only the directory is returned.
        try (Git ignored = Git.cloneRepository()
                .setURI(gitProperties.getUrl())
                .setDirectory(target)
                .setBranch(gitProperties.getBranch())
                .setCredentialsProvider(globalCredential())
                .call()) {
            return target;
        }
    }

    /**
     * 拉取远程提交, 返回 HEAD 是否发生变化; 本地仓库不存在或拉取未成功时返回 false。
     */
    public boolean pull(String editorUsername) throws Exception {
        File rootDir = resolveRepoDir();
        if (rootDir == null) {
            return false;
        }
        try (Git git = Git.open(rootDir)) {
            applyRemoteUrl(git);
            // Captured before pulling; resolve gives null when the repository has no commit yet.
            ObjectId before = git.getRepository().resolve("HEAD");
            // Pulls the configured branch from origin, whose URL applyRemoteUrl may have just
            // rewritten.
            PullCommand pull = git.pull().setRemote("origin").setRemoteBranchName(gitProperties.getBranch());
            pull.setCredentialsProvider(credentialProvider(editorUsername));
            PullResult result = pull.call();
            if (!result.isSuccessful()) {
                log.warn("CylaNor Git 拉取未成功");
                return false;
            }
            ObjectId after = git.getRepository().resolve("HEAD");
            // A null starting HEAD always counts as changed, so a pull into an empty repository
            // reports true even if nothing arrived.
            return before == null || !before.equals(after);
        }
    }

    /**
     * 提交当前全部变更, 拉取远程后推送; message 为提交说明。返回给用户的结果描述。
     */
    public String commitAndPush(String editorUsername, String message) throws Exception {
        File rootDir = resolveRepoDir();
        if (rootDir == null) {
            throw new IllegalStateException("本地 Git 仓库不存在，无法提交");
        }
        MagicGitSyncProperties.UserCredential credential = resolveCredential(editorUsername);
        // Commit author is the resolved Git account, else the global username; e.g. editor
        // "editor1" mapped to account "gituser" commits as gituser <gituser@magic-api> but is
        // reported as editor1.
        String gitUsername = credential != null ? credential.getUsername() : gitProperties.getUsername();
        String committerDisplay = editorUsername != null && !editorUsername.isEmpty() ? editorUsername : gitUsername;
        try (Git git = Git.open(rootDir)) {
            applyRemoteUrl(git);
            // The first add stages new and modified files; the second, with update set, stages
            // deletions of tracked files, which the first skips. Both are needed for removed
            // resources to be committed.
            git.add().setUpdate(false).addFilepattern(".").call();
            git.add().setUpdate(true).addFilepattern(".").call();
            Status status = git.status().call();
            // Everything has been staged, so a clean status means there is nothing to commit; this
            // returns before pulling or pushing.
            if (status.isClean()) {
                return "没有需要提交的变更";
            }
            git.commit().setMessage(message)
                    .setAuthor(new PersonIdent(gitUsername, gitUsername + "@magic-api"))
                    .call();
            // Pulling after the local commit merges remote work into it before the push; if the
            // pull fails, the local commit stays unpushed and the exception reports it.
            PullCommand pull = git.pull().setRemote("origin").setRemoteBranchName(gitProperties.getBranch());
            pull.setCredentialsProvider(credentialProvider(editorUsername));
            if (!pull.call().isSuccessful()) {
                throw new IllegalStateException("提交后拉取远程失败，请手动处理冲突后再推送");
            }
            git.push().setCredentialsProvider(credentialProvider(editorUsername)).call();
            log.info("CylaNor Git 已提交并推送, 提交人: {}, 说明: {}", committerDisplay, message);
            return "已提交并推送成功（提交人：" + committerDisplay + "）";
        } catch (NoHeadException e) {
            throw new IllegalStateException("仓库尚无任何提交，请先确认远程仓库内容", e);
        }
    }

    /**
     * 解析某编辑器用户对应的 Git 账号凭证: 先查数据库, 再查配置。
     */
    public MagicGitSyncProperties.UserCredential resolveCredential(String editorUsername) {
        // A null or empty editor, such as the startup pull, gets no personal credential, so
        // callers fall back to shared ones.
        if (editorUsername == null || editorUsername.isEmpty()) {
            return null;
        }
        // A database row wins over a configured entry for the same user.
        MagicGitSyncProperties.UserCredential fromDb = findCredentialFromDb(editorUsername);
        if (fromDb != null) {
            return fromDb;
        }
        for (MagicGitSyncProperties.UserCredential item : syncProperties.getCredentials()) {
            // The first entry for this user whose Git username is non-blank is chosen; entries
            // with a blank username are skipped, so a later duplicate can still match.
            if (editorUsername.equals(item.getUser()) && item.getUsername() != null && !item.getUsername().trim().isEmpty()) {
                return item;
            }
        }
        return null;
    }

    /**
     * 从当前请求的 Magic-Token 解析编辑器用户名; 无法解析时返回 null。
     */
    public String currentEditorUsername() {
        // Any failure, including a missing request context or an unknown token, yields null, so
        // the caller goes on with the shared credentials.
        try {
            MagicHttpServletRequest request = RequestContext.getHttpServletRequest();
            if (request == null) {
                return null;
            }
            String token = request.getHeader(TOKEN_HEADER);
            if (token == null || token.isEmpty()) {
                return null;
            }
            MagicUser user = authorizationInterceptor.getUserByToken(token);
            return user == null ? null : user.getUsername();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Order: personal credential, then the HTTPS section credential, then the global account; a
     * fresh provider is built on every call.
     */
    public CredentialsProvider credentialProvider(String editorUsername) {
        MagicGitSyncProperties.UserCredential matched = resolveCredential(editorUsername);
        if (matched != null) {
            log.info("CylaNor Git 使用个人凭证, 编辑器用户: {}, Git 账号: {}", editorUsername, matched.getUsername());
            return new UsernamePasswordCredentialsProvider(matched.getUsername(), matched.getPassword());
        }
        MagicGitSyncProperties.Credential credential = syncProperties.getCredential();
        // The section credential is used only for the HTTPS type with a non-blank username; other
        // types fall through to the global account.
        if (credential.getType() == MagicGitSyncProperties.CredentialType.HTTPS && credential.getUsername() != null
                && !credential.getUsername().trim().isEmpty()) {
            return new UsernamePasswordCredentialsProvider(credential.getUsername(), credential.getPassword());
        }
        return globalCredential();
    }

    public CredentialsProvider globalCredential() {
        return new UsernamePasswordCredentialsProvider(gitProperties.getUsername(), gitProperties.getPassword());
    }

    private MagicGitSyncProperties.UserCredential findCredentialFromDb(String editorUsername) {
        MagicGitSyncProperties.Db db = syncProperties.getDb();
        // The database lookup is active only when a table name is configured.
        if (db == null || db.getTable() == null || db.getTable().trim().isEmpty()) {
            return null;
        }
        DataSource dataSource = dataSourceProvider.getIfAvailable();
        if (dataSource == null) {
            log.warn("配置了 magic-api.git-sync.db.table 但应用中没有可用的 DataSource，跳过数据库凭证查询");
            return null;
        }
        // Table and column names come straight from configuration; only the editor username is
        // bound as a parameter.
        String sql = "SELECT " + db.getUsernameColumn() + ", " + db.getTokenColumn()
                + " FROM " + db.getTable() + " WHERE " + db.getUserColumn() + " = ?";
        try {
            return new JdbcTemplate(dataSource).query(sql, rs -> {
                // Only the first row is read: column 1 is the Git username and column 2 is the
                // token, used as the password.
                if (rs.next()) {
                    return new MagicGitSyncProperties.UserCredential(editorUsername, rs.getString(1), rs.getString(2));
                }
                return null;
            }, editorUsername);
        } catch (Exception e) {
            log.warn("查询 Git 凭证表 {} 失败，回退其它凭证来源: {}", db.getTable(), e.getMessage());
            return null;
        }
    }

    /**
     * 若配置了 remote-url 则强制切换仓库的 origin 远程地址。
     */
    public void applyRemoteUrl(Git git) throws Exception {
        String remoteUrl = syncProperties.getRemoteUrl();
        // The top-level remote-url takes precedence over the one in the credential section.
        if (remoteUrl == null || remoteUrl.trim().isEmpty()) {
            remoteUrl = syncProperties.getCredential().getRemoteUrl();
        }
        if (remoteUrl == null || remoteUrl.trim().isEmpty()) {
            return;
        }
        remoteUrl = remoteUrl.trim();
        StoredConfig config = git.getRepository().getConfig();
        String current = config.getString("remote", "origin", "url");
        // The config is saved only when the URL differs, and it persists in .git/config, so later
        // opens already see the new origin.
        if (!remoteUrl.equals(current)) {
            config.setString("remote", "origin", "url", remoteUrl);
            config.save();
            log.info("CylaNor Git 已将 origin 远程地址由 {} 切换为 {}", current, remoteUrl);
        }
    }
}
