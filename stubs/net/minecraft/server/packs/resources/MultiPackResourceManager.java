// Stand-in for Minecraft's MultiPackResourceManager: only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/** The packs are the classpath roots (directories and jars) that hold the pack type's directory ("data" or "assets"). */
public class MultiPackResourceManager implements ResourceManager {
    private final Map<ResourceLocation, List<Resource>> resources = new TreeMap<>();

    /**
     * Minecraft's constructor takes a list of packs. This one finds its own packs as every
     * classpath directory or jar that holds the pack type's folder, and it skips roots reached
     * through other URL protocols.
     */
    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        String root = type.getDirectory();
        try {
            Enumeration<URL> packs = loader.getResources(root);
            while (packs.hasMoreElements()) {
                URL url = packs.nextElement();
                if (url.getProtocol().equals("jar")) {
                    readJar(((JarURLConnection) url.openConnection()).getJarFile(), root);
                } else if (url.getProtocol().equals("file")) {
                    readDirectory(Paths.get(url.toURI()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void readDirectory(Path root) throws IOException {
        String pack = "file/" + root.getParent().getFileName();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                add(pack, root.relativize(file).toString().replace('\\', '/'), () -> Files.newInputStream(file));
            }
        }
    }

    private void readJar(JarFile jar, String root) {
        String pack = "file/" + Paths.get(jar.getName()).getFileName();
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith(root + "/")) {
                add(pack, entry.getName().substring(root.length() + 1), () -> jar.getInputStream(entry));
            }
        }
    }

    private void add(String pack, String relative, IoSupplier<java.io.InputStream> opener) {
        int slash = relative.indexOf('/');
        if (slash <= 0) return;
        ResourceLocation id = ResourceLocation.tryBuild(relative.substring(0, slash), relative.substring(slash + 1));
        if (id != null) resources.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, opener));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> found.put(id, stack.getLast()));
        return found;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> listResourceStacks(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> found = new LinkedHashMap<>();
        resources.forEach((id, stack) -> {
            if (id.getPath().startsWith(path + "/") && filter.test(id)) found.put(id, stack);
        });
        return found;
    }
}
