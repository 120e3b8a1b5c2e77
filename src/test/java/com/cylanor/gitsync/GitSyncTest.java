/*
 * Integration tests that run the auto-configuration in an ApplicationContextRunner against real
 * local Git repositories under a JUnit temp dir. Before each test, a seed working repository on
 * branch main gets one README commit and is cloned bare into remote.git, which acts as the remote.
 * The storage keeps its working copy in tmp/work. Host binds the host settings and maps token t1
 * to alice, and the test thread's request carries Magic-Token t1, so every save is made as alice.
 * Each test acts through the Resource bean or GitRepoHelper, then inspects the bare remote's
 * newest commit.
 */
package com.cylanor.gitsync;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.sql.DataSource;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SimpleDriverDataSource;
import org.springframework.util.FileSystemUtils;
import org.ssssssss.cylanor.core.config.CylaNorProperties;
import org.ssssssss.cylanor.core.context.MagicUser;
import org.ssssssss.cylanor.core.context.RequestContext;
import org.ssssssss.cylanor.core.exception.CylaNorException;
import org.ssssssss.cylanor.core.interceptor.AuthorizationInterceptor;
import org.ssssssss.cylanor.core.resource.Resource;
import org.ssssssss.cylanor.core.servlet.MagicHttpServletRequest;
import org.ssssssss.cylanor.git.MagicGitProperties;

class GitSyncTest {
    /**
     * A fresh directory per test, so every context starts with no working copy and must clone.
     */
    @TempDir
    Path tmp;
    File remote;
    /**
     * Stays open for the whole test so push can keep committing into the seed repository.
     */
    Git seed;

    /** The host's part: its settings and an interceptor that knows the token t1 as alice. */
    @EnableConfigurationProperties({CylaNorProperties.class, MagicGitProperties.class})
    static class Host {
        @Bean
        AuthorizationInterceptor authorizationInterceptor() {
            // Any other token, including a missing one, gives no user.
            return token -> "t1".equals(token) ? new MagicUser("alice") : null;
        }
    }

    /**
     * The README commit must exist before the bare clone is made, which is why push gets null here
     * and only commits. The request is set on this thread, and the runner's callbacks read it from
     * the same thread.
     */
    @BeforeEach
    void seedRemote() throws Exception {
        seed = Git.init().setInitialBranch("main").setDirectory(tmp.resolve("seed").toFile()).call();
        remote = tmp.resolve("remote.git").toFile();
        push("README", "hi", null);
        Git.cloneRepository().setBare(true).setURI(tmp.resolve("seed").toString()).setDirectory(remote).call().close();
        RequestContext.setHttpServletRequest(new MagicHttpServletRequest(Map.of("Magic-Token", "t1")));
    }

    /**
     * Writes the file into the seed, stages everything and commits. It pushes main to the given
     * bare repository only when to is non-null.
     */
    void push(String path, String content, File to) throws Exception {
        Files.writeString(tmp.resolve("seed").resolve(path), content);
        seed.add().addFilepattern(".").call();
        seed.commit().setMessage("seed").call();
        if (to != null) {
            seed.push().setRemote(to.getPath()).add("main").call();
        }
    }

    /**
     * The base settings are: working copy at tmp/work, the bare remote on main, global account
     * global/gp, auto-commit on, and alice mapped to alice-git/ap at index 0. The settings passed
     * in are added afterwards and override matching keys, for example auto-commit=false.
     */
    ApplicationContextRunner runner(String... settings) {
        return new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(GitSyncAutoConfiguration.class))
                .withUserConfiguration(Host.class)
                .withPropertyValues("magic-api.resource.location=" + tmp.resolve("work"), "magic-api.git.url=" + remote,
                        "magic-api.git.branch=main", "magic-api.git.username=global", "magic-api.git.password=gp",
                        "magic-api.git-sync.auto-commit=true",
                        "magic-api.git-sync.credentials[0].user=alice", "magic-api.git-sync.credentials[0].username=alice-git",
                        "magic-api.git-sync.credentials[0].password=ap")
                .withPropertyValues(settings);
    }

    /**
     * The newest commit on the bare repository's HEAD, taken from a log limited to one entry.
     */
    static RevCommit head(File bare) throws Exception {
        try (Git git = Git.open(bare)) {
            return git.log().setMaxCount(1).call().iterator().next();
        }
    }

    /**
     * TreeWalk.forPath gives null when the path is absent from the head commit's tree, so this is
     * true only for files in the latest pushed state.
     */
    static boolean has(File bare, String path) throws Exception {
        try (Repository repository = Git.open(bare).getRepository()) {
            return TreeWalk.forPath(repository, path, head(bare).getTree()) != null;
        }
    }

    /**
     * Asks the provider for a username item alone, with no URI, and returns whatever it filled in.
     */
    static String user(CredentialsProvider provider) {
        CredentialItem.Username username = new CredentialItem.Username();
        provider.get(null, username);
        return username.getValue();
    }

    static Resource storage(AssertableApplicationContext context) {
        return context.getBean(Resource.class);
    }

    /**
     * Three starts against the same tmp/work. The first clones and must show README. The second
     * finds the existing copy and must pull the newly pushed b.ms. The third must still build
     * storage after the remote is gone.
     */
    @Test
    void startClonesThenPullsAndSurvivesAnUnreachableRemote() throws Exception {
        runner().run(context -> assertTrue(Files.exists(tmp.resolve("work/README"))));
        push("b.ms", "b", remote);
        runner().run(context -> assertTrue(Files.exists(tmp.resolve("work/b.ms"))));
        FileSystemUtils.deleteRecursively(remote);
        runner().run(context -> assertNotNull(storage(context)));
    }

    @Test
    void pullSaysWhetherHeadMoved() {
        runner().run(context -> {
            GitRepoHelper helper = context.getBean(GitRepoHelper.class);
            push("c.ms", "c", remote);
            assertTrue(helper.pull("alice"));
            assertFalse(helper.pull("alice"));
            // Moved, not deleted: JGit's background gc may still write into .git.
            Files.move(tmp.resolve("work/.git"), tmp.resolve("gone"));
            assertFalse(helper.pull("alice"));
        });
    }

    @Test
    void saveCommitsAsTheEditorsAccountOnlyWithAutoCommit() throws Exception {
        runner().run(context -> storage(context).getResource("api").getResource("a.ms").write("return 1"));
        RevCommit commit = head(remote);
        assertEquals("保存更新", commit.getFullMessage());
        assertEquals("alice-git", commit.getAuthorIdent().getName());
        assertTrue(has(remote, "api/a.ms"));
        runner("magic-api.git-sync.auto-commit=false").run(context -> storage(context).getResource("b.ms").write("2".getBytes()));
        assertEquals(commit, head(remote));
    }

    @Test
    void deleteAndRenameReachTheRemote() {
        runner().run(context -> {
            Resource root = storage(context);
            root.getResource("old.ms").write("x");
            root.getResource("old.ms").renameTo(root.getResource("new.ms"));
            assertFalse(has(remote, "old.ms"));
            assertTrue(has(remote, "new.ms"));
            root.getResource("new.ms").delete();
            assertFalse(has(remote, "new.ms"));
        });
    }

    @Test
    void commitAndPushAnswersOnACleanTreeAndFailsThroughTheStorage() {
        runner().run(context -> {
            assertEquals("没有需要提交的变更", context.getBean(GitRepoHelper.class).commitAndPush("alice", "m"));
            FileSystemUtils.deleteRecursively(remote);
            CylaNorException e = assertThrows(CylaNorException.class, () -> storage(context).getResource("d.ms").write("d"));
            assertEquals("git更新失败, 请重试或尝试手动更新", e.getMessage());
        });
    }

    @Test
    void accountOrderIsDatabaseThenListThenHttpsThenGlobal() {
        // SimpleDriverDataSource opens a new connection for each call. DB_CLOSE_DELAY=-1 keeps the
        // in-memory table alive between those connections.
        DataSource dataSource = new SimpleDriverDataSource(new org.h2.Driver(), "jdbc:h2:mem:accounts;DB_CLOSE_DELAY=-1");
        JdbcTemplate jdbc = new JdbcTemplate(dataSource);
        jdbc.execute("CREATE TABLE git_account (editor VARCHAR(50), git_user VARCHAR(50), git_token VARCHAR(50))");
        jdbc.update("INSERT INTO git_account VALUES (?, ?, ?)", "alice", "db-git", "db-token");
        runner("magic-api.git-sync.db.table=git_account", "magic-api.git-sync.db.user-column=editor",
                "magic-api.git-sync.db.username-column=git_user", "magic-api.git-sync.db.token-column=git_token",
                "magic-api.git-sync.credentials[1].user=bob", "magic-api.git-sync.credentials[1].username=bob-git",
                "magic-api.git-sync.credentials[1].password=bp", "magic-api.git-sync.credential.password=sp",
                "magic-api.git-sync.credential.type=HTTPS", "magic-api.git-sync.credential.username=shared")
                .withBean(DataSource.class, () -> dataSource).run(context -> {
                    GitRepoHelper helper = context.getBean(GitRepoHelper.class);
                    CredentialItem.Password password = new CredentialItem.Password();
                    helper.credentialProvider("alice").get(null, password);
                    assertEquals("db-token", new String(password.getValue()));
                    assertEquals("db-git", user(helper.credentialProvider("alice")));
                    assertEquals("bob-git", user(helper.credentialProvider("bob")));
                    assertEquals("shared", user(helper.credentialProvider("carol")));
                });
        // The table named here does not exist, so alice falls back to her list entry. With no
        // shared credential set, carol falls back to the global account.
        runner("magic-api.git-sync.db.table=missing").withBean(DataSource.class, () -> dataSource).run(context -> {
            GitRepoHelper helper = context.getBean(GitRepoHelper.class);
            assertEquals("alice-git", user(helper.credentialProvider("alice")));
            assertEquals("global", user(helper.credentialProvider("carol")));
        });
    }

    @Test
    void editorComesFromTheMagicTokenHeader() {
        runner().run(context -> {
            GitRepoHelper helper = context.getBean(GitRepoHelper.class);
            assertEquals("alice", helper.currentEditorUsername());
            RequestContext.setHttpServletRequest(null);
            assertNull(helper.currentEditorUsername());
        });
    }

    @Test
    void remoteUrlReplacesOriginAndThePushGoesThere() throws Exception {
        File other = tmp.resolve("other.git").toFile();
        Git.cloneRepository().setBare(true).setURI(remote.getPath()).setDirectory(other).call().close();
        runner("magic-api.git-sync.remote-url=" + other).run(context -> {
            storage(context).getResource("e.ms").write("e");
            try (Git git = Git.open(tmp.resolve("work").toFile())) {
                assertEquals(other.toString(), git.getRepository().getConfig().getString("remote", "origin", "url"));
            }
        });
        assertTrue(has(other, "e.ms"));
        assertFalse(has(remote, "e.ms"));
    }

    @Test
    void browsingStaysInTheRepositoryAndStillCommits() {
        runner().run(context -> {
            Resource root = storage(context);
            Resource api = root.getResource("api");
            api.getDirectory("sub").getResource("a.ms").write("a");
            assertNull(root.parent());
            assertNull(api.parent().parent());
            assertEquals(1, api.dirs().size());
            assertEquals(1, api.resources().size());
            Resource found = api.files(".ms").get(0);
            found.parent().getResource("b.ms").write("b");
            assertTrue(has(remote, "api/sub/b.ms"));
        });
    }
}
