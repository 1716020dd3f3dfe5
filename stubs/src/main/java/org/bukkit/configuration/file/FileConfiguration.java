// Stand-in for the Bukkit API (stubs/): only what Packer calls, so it builds and runs here; a real server provides the real one.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public abstract class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    // top-level keys of a YAML file; a later load overrides the keys it holds
    public void load(Reader reader) throws IOException {
        try (reader) {
            Map<String, Object> loaded = new Yaml().load(reader);
            if (loaded != null) values.putAll(loaded);
        }
    }

    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (values.get(path) instanceof List<?> items) {
            // Unlike Bukkit, keeps items of any type, null as "null".
            for (Object item : items) list.add(String.valueOf(item));
        }
        return list;
    }
}
