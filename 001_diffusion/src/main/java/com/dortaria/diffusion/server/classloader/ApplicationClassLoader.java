package com.dortaria.diffusion.server.classloader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the classes of the application's libraries and of the libraries that extend the server: the jars in those directories.
 */
public final class ApplicationClassLoader extends URLClassLoader {

    /**
     * @param parent the parent class loader
     * @param userLibraries the directories of the application's libraries
     * @param extDirectory the directory of the libraries that extend the server
     */
    public ApplicationClassLoader(ClassLoader parent, List<Path> userLibraries, File extDirectory) {
        super(jars(userLibraries, extDirectory), parent);
    }

    private static URL[] jars(List<Path> userLibraries, File extDirectory) {
        final List<Path> directories = new ArrayList<>(userLibraries);
        directories.add(extDirectory.toPath());
        final List<URL> jars = new ArrayList<>();
        for (Path directory : directories) {
            final File[] files = directory.toFile().listFiles((dir, name) -> name.endsWith(".jar"));
            for (File file : files == null ? new File[0] : files) {
                try {
                    jars.add(file.toURI().toURL());
                }
                catch (MalformedURLException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return jars.toArray(URL[]::new);
    }
}
