package org.ssssssss.cylanor.core.resource;

import java.util.List;

/** Stand-in for the CylaNor host (no registry serves it): only what the plug-in calls. */
public interface Resource {
    boolean write(byte[] content);

    boolean write(String content);

    boolean delete();

    boolean mkdir();

    boolean renameTo(Resource resource);

    Resource getResource(String name);

    Resource getDirectory(String name);

    Resource parent();

    List<Resource> resources();

    List<Resource> dirs();

    List<Resource> files(String suffix);
}
