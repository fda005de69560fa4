// Stand-in for Paper, which can't be had here.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** A plugin's settings, read from YAML; paths are dotted ("settings.x"). */
public class FileConfiguration {
    private Map<String, Object> root = Map.of();

    /**
     * A read error throws IllegalStateException here, unlike Bukkit's
     * YamlConfiguration.loadConfiguration, which logs the error and returns an empty
     * configuration.
     */
    public static FileConfiguration load(File file) {
        FileConfiguration c = new FileConfiguration();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                Map<String, Object> m = new Yaml().load(in);
                if (m != null) c.root = m;
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return c;
    }

    public Object get(String path) {
        Object cur = root;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(part);
        }
        return cur;
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null) out.add(String.valueOf(o));
        return out;
    }
}
