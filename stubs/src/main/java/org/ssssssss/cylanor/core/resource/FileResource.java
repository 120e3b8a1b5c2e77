package org.ssssssss.cylanor.core.resource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.util.FileSystemUtils;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public abstract class FileResource implements Resource {
    protected final File file;
    protected final String rootPath;
    private final boolean readonly;

    public FileResource(File file, boolean readonly, String rootPath) {
        this.file = file;
        this.readonly = readonly;
        this.rootPath = rootPath;
    }

    public boolean readonly() {
        return readonly;
    }

    @Override
    public boolean write(byte[] content) {
        return writeBytes(content);
    }

    @Override
    public boolean write(String content) {
        // Not write(byte[]): a subclass that overrides both would act twice.
        return writeBytes(content.getBytes(StandardCharsets.UTF_8));
    }

    private boolean writeBytes(byte[] content) {
        if (readonly) {
            return false;
        }
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean delete() {
        return !readonly && FileSystemUtils.deleteRecursively(file);
    }

    @Override
    public boolean mkdir() {
        return !readonly && file.mkdirs();
    }

    @Override
    public boolean renameTo(Resource resource) {
        return !readonly && file.renameTo(((FileResource) resource).file);
    }
}
