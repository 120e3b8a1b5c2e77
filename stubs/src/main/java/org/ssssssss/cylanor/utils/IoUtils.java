package org.ssssssss.cylanor.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public class IoUtils {
    /** The folders below folder, at any depth. */
    public static List<File> dirs(File folder) {
        return walk(folder, file -> file.isDirectory());
    }

    /** The files below folder, at any depth, whose names end with suffix. */
    public static List<File> files(File folder, String suffix) {
        return walk(folder, file -> file.isFile() && file.getName().endsWith(suffix));
    }

    private static List<File> walk(File folder, Predicate<File> filter) {
        if (!folder.isDirectory()) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            return paths.skip(1).map(Path::toFile).filter(filter).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
