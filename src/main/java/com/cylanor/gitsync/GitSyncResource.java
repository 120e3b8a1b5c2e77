/*
 * Exposes the local Git working copy as a resource tree that behaves like the file-based one, and
 * pushes changes to the remote. of() makes sure the repository exists, tries one pull, and roots
 * the tree at the repository directory. Every child, parent and listing entry is rebuilt as this
 * type with the same helper, properties and rootPath, so any mutating call in the tree reaches
 * afterChange. When auto-commit is on, afterChange commits and pushes all pending changes in the
 * repository after each write, delete, mkdir or rename.
 */
package com.cylanor.gitsync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ssssssss.cylanor.core.exception.CylaNorException;
import org.ssssssss.cylanor.core.resource.FileResource;
import org.ssssssss.cylanor.core.resource.Resource;
import org.ssssssss.cylanor.utils.IoUtils;

/**
 * 基于本地 Git 仓库目录的资源实现。
 * <p>
 * 写入、删除、建目录和重命名之后, 在开启 auto-commit 时自动提交并推送;
 * 其它能力与 {@link FileResource} 一致。
 */
public class GitSyncResource extends FileResource {
    private static final Logger log = LoggerFactory.getLogger(GitSyncResource.class);

    private final GitRepoHelper helper;
    private final MagicGitSyncProperties syncProperties;

    public GitSyncResource(boolean readonly, File file, String rootPath, GitRepoHelper helper, MagicGitSyncProperties syncProperties) {
        super(file, readonly, rootPath);
        this.helper = helper;
        this.syncProperties = syncProperties;
    }

    public static GitSyncResource of(boolean readonly, GitRepoHelper helper, MagicGitSyncProperties syncProperties) throws Exception {
        // Clone failures here propagate to the caller, unlike pull failures below.
        File root = helper.ensureRepo();
        // 启动时先拉取一次远程内容, 失败则继续使用本地现有文件
        try {
            // A null editor makes the pull use the section or global credentials.
            boolean changed = helper.pull(null);
            log.info("CylaNor Git 存储启动拉取完成, 有新提交: {}", changed);
        } catch (Exception e) {
            log.error("CylaNor Git 存储启动拉取失败，使用本地现有文件: {}", e.getMessage());
        }
        // rootPath is the absolute root path, which parent() compares against to stop at the top.
        return new GitSyncResource(readonly, root, root.getAbsolutePath(), helper, syncProperties);
    }

    @Override
    public boolean write(byte[] content) {
        // The sync runs whatever the file operation returned, so it also picks up other pending
        // changes.
        boolean result = super.write(content);
        afterChange();
        return result;
    }

    @Override
    public boolean write(String content) {
        boolean result = super.write(content);
        afterChange();
        return result;
    }

    @Override
    public boolean delete() {
        boolean result = super.delete();
        afterChange();
        return result;
    }

    @Override
    public boolean mkdir() {
        boolean result = super.mkdir();
        afterChange();
        return result;
    }

    @Override
    public boolean renameTo(Resource resource) {
        boolean result = super.renameTo(resource);
        afterChange();
        return result;
    }

    /**
     * commitAndPush stages the whole repository, so one save commits every pending change in it,
     * not only this resource.
     */
    private void afterChange() {
        if (!syncProperties.isAutoCommit()) {
            return;
        }
        // The editor comes from the current request, so the author and credentials follow the user
        // who saved; outside a request this is null.
        String editorUsername = helper.currentEditorUsername();
        try {
            helper.commitAndPush(editorUsername, "保存更新");
        } catch (Exception e) {
            log.error("CylaNor Git 自动提交失败", e);
            // The local change is already on disk when this is thrown; only the commit or push is
            // reported as failed.
            throw new CylaNorException("git更新失败, 请重试或尝试手动更新");
        }
    }

    @Override
    public Resource getResource(String name) {
        // Children keep the root path, helper and properties, so their changes are synced too.
        return new GitSyncResource(readonly(), new File(file, name), rootPath, helper, syncProperties);
    }

    @Override
    public Resource getDirectory(String name) {
        // Files and directories are the same resource type here.
        return getResource(name);
    }

    @Override
    public Resource parent() {
        // Returns null at the repository root, or at a filesystem root, so navigation never leaves
        // the tree.
        if (rootPath.equals(file.getAbsolutePath()) || file.getParentFile() == null) {
            return null;
        }
        return new GitSyncResource(readonly(), file.getParentFile(), rootPath, helper, syncProperties);
    }

    @Override
    public List<Resource> resources() {
        File[] files = file.listFiles();
        // listFiles gives null for a non-directory or an I/O error, reported here as an empty
        // list.
        if (files == null) {
            return new ArrayList<>();
        }
        List<Resource> resources = new ArrayList<>();
        for (File item : files) {
            resources.add(new GitSyncResource(readonly(), item, rootPath, helper, syncProperties));
        }
        return resources;
    }

    @Override
    public List<Resource> dirs() {
        List<Resource> resources = new ArrayList<>();
        for (File dir : IoUtils.dirs(file)) {
            resources.add(new GitSyncResource(readonly(), dir, rootPath, helper, syncProperties));
        }
        return resources;
    }

    @Override
    public List<Resource> files(String suffix) {
        List<Resource> resources = new ArrayList<>();
        for (File item : IoUtils.files(file, suffix)) {
            resources.add(new GitSyncResource(readonly(), item, rootPath, helper, syncProperties));
        }
        return resources;
    }
}
