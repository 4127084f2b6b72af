// Stand-in for NeoForge's config spec (not served here): values defined through the builder are
// loaded, checked and saved as a TOML file through night-config.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private CommentedFileConfig file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Reads the file, creating it if missing. A value that is absent or fails its check takes its
     * default. The file is then written back whole.
     */
    public synchronized void load(Path path) {
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        file = CommentedFileConfig.builder(path, TomlFormat.instance()).sync().preserveInsertionOrder().build();
        file.load();
        for (ConfigValue<?> value : values) {
            value.load(file.get(value.path));
        }
        save();
    }

    public synchronized void save() {
        if (file == null) {
            return;
        }
        for (ConfigValue<?> value : values) {
            file.set(value.path, value.stored());
            file.setComment(value.path, value.comment);
        }
        file.save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path, comment, () -> defaultValue, defaultValue.getClass()::isInstance));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path, comment, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, comment, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path, comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier,
                                                                      Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(path, comment, defaultSupplier,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final String comment;
        private final Supplier<T> defaultSupplier;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(String path, String comment, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            this.path = path;
            this.comment = comment;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
        }

        @Override
        public T get() {
            // Before load has run, this stub gives the default (a null cached value is read as
            // "not loaded"), whereas NeoForge's ConfigValue.get throws IllegalStateException when
            // called before its config is loaded.
            if (value == null) {
                value = defaultSupplier.get();
            }
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        Object stored() {
            return get();
        }

        private void load(Object raw) {
            value = raw != null && validator.test(raw) ? convert(raw) : defaultSupplier.get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, String comment, boolean defaultValue) {
            super(path, comment, () -> defaultValue, Boolean.class::isInstance);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, String comment, int defaultValue, int min, int max) {
            super(path, comment, () -> defaultValue,
                    raw -> raw instanceof Number number && number.longValue() >= min && number.longValue() <= max);
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(String path, String comment, T defaultValue) {
            super(path, comment, () -> defaultValue, raw -> Arrays.stream(defaultValue.getDeclaringClass().getEnumConstants())
                    .anyMatch(constant -> constant.name().equals(raw)));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T convert(Object raw) {
            return Enum.valueOf(type, (String) raw);
        }

        @Override
        Object stored() {
            return get().name();
        }
    }
}
