/*
 * Binds the public String, boolean and long fields of a class to the runtime configuration hive.
 * Handlers are built once, and each field's current value becomes its default. A provider
 * registered with ConfigHub maps every field under a type-specific map name when the config is
 * created. A listener reads each new config and writes changed values back into the fields. Both
 * callbacks share one handler list, and a failure on one field is logged without stopping the
 * others.
 */
package com.dynatrace.agent.config.wiring;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.config.core.ConfigHiveHandle;
import com.dynatrace.agent.config.core.ConfigHub;
import com.dynatrace.agent.config.core.ConfigListener;
import com.dynatrace.agent.config.core.ConfigMapper;
import com.dynatrace.agent.config.core.ConfigNodeReference;
import com.dynatrace.agent.config.core.ConfigProvider;
import com.dynatrace.agent.config.util.ConfigPath;
import com.dynatrace.agent.util.ArgUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows to wire static or instance fields declared in a class to the runtime configuration.
 */
public class ReflectiveFieldWiring {

    /**
     * Per-field strategy: each subclass chooses the map name, how its default is registered and
     * how its value is read back.
     */
    private abstract static class FieldHandler {
        private final Field field;

        FieldHandler(Field field) {
            this.field = ArgUtils.requireNonNull(field, "field");
        }

        /**
         * Path example: a long field named timeout maps to "longMap/timeout".
         */
        final String getConfigPath() {
            return ConfigPath.combine(getMapName(), field.getName());
        }

        abstract void mapFieldValue(ConfigMapper configMapper) throws Exception;

        abstract Object getConfigValue(ConfigNodeReference config) throws Exception;

        abstract String getMapName();
    }

    /**
     * Map names that prefix each field's config path, one for each supported field type.
     */
    private static final String STRING_MAP = "stringMap";
    private static final String LONG_MAP = "longMap";
    private static final String BOOLEAN_MAP = "booleanMap";

    /**
     * Inits static field accessors for the given class. Public fields of unsupported types are logged and skipped.
     */
    public static void initStaticAccessors(Class<?> cls) {
        // With a null instance, Field.get and Field.set work on static fields. Reading a
        // non-static field this way throws NullPointerException, which createFieldHandlers logs
        // and skips.
        initAccessors(cls, null);
    }

    /**
     * Inits field accessors for the given class and instance. Class and instance do not necessarily need to be related
     * to each other.
     * 
     * @param cls
     *            the type in which the fields are scanned
     * @param instance
     *            the instance that is used to get and set field values; {@code null} for static fields, see
     *            {@link Field#set(Object, Object)}.
     */
    public static void initAccessors(Class<?> cls, final Object instance) {
        // Defaults are captured now, and this single list is shared by the provider and the
        // listener below.
        final List<FieldHandler> handlers = createFieldHandlers(cls, instance);

        // Runs when the runtime config is built, registering each field's path and default.
        ConfigHub.registerProvider(ConfigHiveHandle.RuntimeConfig, new ConfigProvider() {
            @Override
            public void onCreateConfig(ConfigMapper configMapper, ConfigNodeReference defaultConfig) {
                provide(handlers, configMapper);
            }
        });

        // Runs on every new runtime config and brings the fields in line with it.
        ConfigHub.registerListener(ConfigHiveHandle.RuntimeConfig, new ConfigListener() {
            @Override
            public void onConfigChanged(ConfigNodeReference newConfig) {
                listen(handlers, newConfig, instance);
            }
        });
    }

    private static List<FieldHandler> createFieldHandlers(Class<?> cls, Object instance) {
        List<FieldHandler> handlers = new ArrayList<FieldHandler>();
        // getFields returns only public fields, inherited ones included, so non-public fields are
        // never wired.
        Field[] fields = cls.getFields();
        for (Field field : fields) {
            try {
                // Fields of unsupported types, or fields that cannot be read, throw here. They are
                // logged and left out of the list instead of aborting the whole class.
                handlers.add(createFieldHandler(field, instance));
            } catch (Exception e) {
                Logger.logException(Logger.LogLevel.WARNING, "config    ", "createFieldHandlers", e);
            }
        }
        return handlers;
    }

    private static void provide(List<FieldHandler> handlers, ConfigMapper cfg) {
        for (FieldHandler h : handlers) {
            try {
                h.mapFieldValue(cfg);
            } catch (Exception e) {
                Logger.logException(Logger.LogLevel.WARNING, "config    ", "provide", e);
            }
        }
    }

    private static void listen(List<FieldHandler> handlers, ConfigNodeReference cfg, Object instance) {
        for (FieldHandler h : handlers) {
            Field field = h.field;
            try {
                // The baseline is the field's live value, not the default, so an earlier listener
                // update or a direct assignment is what gets compared.
                Object oldValue = field.get(instance);
                Object newValue = h.getConfigValue(cfg);
                // A field is logged and written only when its value differs. Boxed values compare
                // with equals, so two Long objects holding 5 count as equal.
                if (!eq(oldValue, newValue)) {
                    Logger.log(
                        Logger.LogLevel.INFO,
                        "config    ",
                        String.format(
                            "option changed: %s.%s=%s (was %s) from %s",
                            field.getDeclaringClass().getSimpleName(),
                            field.getName(),
                            newValue,
                            oldValue,
                            h.getMapName()));
                    field.set(instance, newValue);
                }
            } catch (Exception e) {
                Logger.logException(Logger.LogLevel.WARNING, "config    ", "listen", e);
            }
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and null never equals a non-null value.
     */
    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private static class LongFieldHandler extends FieldHandler {
        /**
         * The field's value at the moment the handlers were created.
         */
        private final long defaultValue;

        LongFieldHandler(Field field, long defaultValue) {
            super(field);
            this.defaultValue = defaultValue;
        }

        @Override
        public void mapFieldValue(com.dynatrace.agent.config.core.ConfigMapper configMapper) throws Exception {
            configMapper.mapNumberWithDefault(getConfigPath(), defaultValue);
        }

        @Override
        public Object getConfigValue(com.dynatrace.agent.config.core.ConfigNodeReference cfg) throws Exception {
            // The value is read under the same path that mapFieldValue registered, so both sides
            // refer to one config entry.
            return cfg.getValueNumber(getConfigPath());
        }

        @Override
        String getMapName() {
            return LONG_MAP;
        }
    }

    private static class BooleanFieldHandler extends FieldHandler {
        private final boolean defaultValue;

        BooleanFieldHandler(Field field, boolean defaultValue) {
            super(field);
            this.defaultValue = defaultValue;
        }

        @Override
        public void mapFieldValue(com.dynatrace.agent.config.core.ConfigMapper configMapper) throws Exception {
            configMapper.mapBoolWithDefault(getConfigPath(), defaultValue);
        }

        @Override
        public Object getConfigValue(com.dynatrace.agent.config.core.ConfigNodeReference cfg) throws Exception {
            return cfg.getValueBool(getConfigPath());
        }

        @Override
        String getMapName() {
            return BOOLEAN_MAP;
        }
    }

    private static class StringFieldHandler extends FieldHandler {
        private final String defaultValue;

        StringFieldHandler(Field field, String defaultValue) {
            super(field);
            // createFieldHandler passes this value through asString, so a String field that starts
            // out null gets an empty-string default instead of failing here.
            this.defaultValue = ArgUtils.requireNonNull(defaultValue, "defaultValue");
        }

        @Override
        public void mapFieldValue(com.dynatrace.agent.config.core.ConfigMapper configMapper) throws Exception {
            configMapper.mapStringWithDefault(getConfigPath(), defaultValue);
        }

        @Override
        public Object getConfigValue(com.dynatrace.agent.config.core.ConfigNodeReference cfg) throws Exception {
            return cfg.getValueString(getConfigPath());
        }

        @Override
        String getMapName() {
            return STRING_MAP;
        }
    }

    /**
     * Chooses a handler by the exact declared type: String, primitive boolean or primitive long.
     * Boxed Boolean or Long fields, int fields and every other type fall through to
     * UnsupportedOperationException.
     */
    private static FieldHandler createFieldHandler(Field field, Object instance) throws IllegalAccessException {
        Class<?> type = field.getType();
        // Read before the type check, so an unreadable field fails even when its type is
        // unsupported.
        Object defaultValue = field.get(instance);
        if (type == String.class) {
            return new StringFieldHandler(field, asString(defaultValue));
        } else if (type == boolean.class) {
            return new BooleanFieldHandler(field, (asBoolean(defaultValue)));
        } else if (type == long.class) {
            return new LongFieldHandler(field, (asLong(defaultValue)));
        }
        throw new UnsupportedOperationException("Cannot map field " + type);
    }

    private static String asString(Object defaultValue) {
        return defaultValue == null ? "" : (String) defaultValue;
    }

    private static boolean asBoolean(Object defaultValue) {
        // Field.get boxes a primitive boolean, and only boolean fields reach this method, so the
        // cast matches.
        return ((Boolean) defaultValue).booleanValue();
    }

    private static long asLong(Object defaultValue) {
        // Only primitive long fields reach this method, and Field.get returns them boxed as Long.
        return ((Long) defaultValue).longValue();
    }

}
