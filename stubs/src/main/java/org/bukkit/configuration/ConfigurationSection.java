// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection (with MemorySection's
// behaviour): keys in file order, dotted paths, typed getters.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * deep is ignored, so only this section's own keys come back, where Paper with deep true also
     * lists every nested path.
     */
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = values.get(path);
            return value != null ? value : def;
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    /** Creates the sections on the way; a null value removes the entry. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = values.get(head);
        if (!(child instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            child = new ConfigurationSection();
            values.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return contains(path);
    }

    /**
     * The default is stored as an ordinary value, so contains, isSet and a save all see it, where
     * Paper keeps defaults apart and isSet ignores them.
     */
    public void addDefault(String path, Object value) {
        if (!contains(path)) {
            set(path, value);
        }
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Any scalar as text. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        return getList(path, value -> value instanceof String || value instanceof Number || value instanceof Boolean
                ? String.valueOf(value) : null);
    }

    public List<Double> getDoubleList(String path) {
        return getList(path, value -> value instanceof Number number ? Double.valueOf(number.doubleValue()) : null);
    }

    /**
     * Numeric strings in the list are dropped here, while Paper's integer and double lists parse
     * them.
     */
    public List<Integer> getIntegerList(String path) {
        return getList(path, value -> value instanceof Number number ? Integer.valueOf(number.intValue()) : null);
    }

    private <T> List<T> getList(String path, Function<Object, T> convert) {
        List<T> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                T converted = convert.apply(value);
                if (converted != null) {
                    result.add(converted);
                }
            }
        }
        return result;
    }
}
