// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    // Host side: reads "key = value" lines (under [section] headers) from the file when it exists,
    // otherwise writes the defaults there; then marks the spec loaded.
    public void load(Path file) throws IOException {
        if (Files.exists(file)) {
            Map<String, String> raw = new HashMap<>();
            String section = "";
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim() + ".";
                    continue;
                }
                int eq = line.indexOf('=');
                // Only bare key = value pairs are read; TOML, which Forge reads, also allows
                // quoted keys and a comment after the value, which here spoil the match or the
                // parse and leave the default.
                if (eq > 0) raw.put(section + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
            for (ConfigValue<?> v : values) {
                String text = raw.get(String.join(".", v.path));
                // A value that fails to parse stays at its default in memory only; Forge also
                // rewrites the file with the corrected value.
                if (text != null) v.setFromText(text);
            }
        } else {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, render(), StandardCharsets.UTF_8);
        }
        loaded = true;
    }

    private String render() {
        StringBuilder out = new StringBuilder();
        String section = "";
        for (ConfigValue<?> v : values) {
            String s = String.join(".", v.path.subList(0, v.path.size() - 1));
            if (!s.equals(section)) {
                section = s;
                if (out.length() > 0) out.append('\n');
                out.append('[').append(s).append("]\n");
            }
            if (v.comment != null) for (String c : v.comment.split("\n")) out.append("# ").append(c).append('\n');
            // No range line is written for bounded values, unlike Forge, which adds a Range
            // comment above each.
            out.append(v.path.get(v.path.size() - 1)).append(" = ").append(toText(v.defaultValue)).append('\n');
        }
        return out.toString();
    }

    private static String toText(Object value) {
        return value instanceof String s ? '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"' : String.valueOf(value);
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            // The pending comment is discarded, while Forge attaches it to the new section and
            // writes it above the header.
            takeComment();
            currentPath.add(name);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalStateException("pop without push");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        private List<String> path(String name) {
            List<String> p = new ArrayList<>(currentPath);
            p.add(name);
            return p;
        }

        private String takeComment() {
            String c = comment;
            comment = null;
            return c;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(path(name), takeComment(), defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(path(name), takeComment(), defaultValue, v -> defaultValue.getClass().isInstance(v)));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(path(name), takeComment(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(name), takeComment(), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(values);
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        final T defaultValue;
        private final Predicate<Object> validator;
        ForgeConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        public T getDefault() {
            return defaultValue;
        }

        public T get() {
            if (spec == null || !spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value != null ? value : defaultValue;
        }

        public void set(T value) {
            if (!validator.test(value)) throw new IllegalArgumentException("Invalid value for " + String.join(".", path) + ": " + value);
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        void setFromText(String text) {
            Object parsed;
            // Booleans match true or false in any case, and strings must be double-quoted with
            // only backslash and quote escapes; TOML is stricter on case and looser on quoting.
            if (defaultValue instanceof Boolean) parsed = text.equalsIgnoreCase("true") ? Boolean.TRUE : text.equalsIgnoreCase("false") ? Boolean.FALSE : null;
            else if (defaultValue instanceof Integer) parsed = parseOrNull(() -> Integer.valueOf(text));
            else if (defaultValue instanceof Double) parsed = parseOrNull(() -> Double.valueOf(text));
            else if (defaultValue instanceof String && text.length() >= 2 && text.startsWith("\"") && text.endsWith("\""))
                parsed = text.substring(1, text.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
            else parsed = null;
            // A missing or invalid entry keeps the default, as Forge corrects bad values.
            if (parsed != null && validator.test(parsed)) value = (T) parsed;
        }

        private static Object parseOrNull(java.util.function.Supplier<Object> parse) {
            try {
                return parse.get();
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }
    }
}
