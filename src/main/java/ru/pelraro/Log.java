/*
 * Builds one logger per class from its LogConfig annotation, or from the simple class name and
 * level D when there is none. The message methods pass their level to write(), which prints only
 * at or above the configured level.
 */
package ru.pelraro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Per-class logger: writes through {@link android.util.Log} with the tag and the lowest level
 * that the class's {@link LogConfig} gives.
 */
public class Log {

    /**
     * The declaration order V, D, I, W is the ranking write() compares by, because enum compareTo
     * uses ordinals; each constant carries the matching android.util.Log priority.
     */
    public enum Level {
        V(android.util.Log.VERBOSE), D(android.util.Log.DEBUG), I(android.util.Log.INFO), W(android.util.Log.WARN);

        private final int mPriority;

        Level(int priority) {
            mPriority = priority;
        }
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface LogConfig {
        Level level() default Level.D;

        Level logLevel() default Level.D;

        String tag() default "";

        String logTag() default "";

        String modulePrefix() default "";
    }

    private final String mTag;
    private final Level mLevel;

    private Log(String tag, Level level) {
        mTag = tag;
        mLevel = level;
    }

    public static Log getLog(Class<?> cls) {
        LogConfig config = cls.getAnnotation(LogConfig.class);
        if (config == null) {
            return new Log(cls.getSimpleName(), Level.D);
        }
        // The first non-empty value of tag, logTag and modulePrefix wins, else the simple class
        // name; LoginFragment sets only logTag, so its tag is "LoginFragment".
        String tag = !config.tag().isEmpty() ? config.tag()
                : !config.logTag().isEmpty() ? config.logTag()
                : !config.modulePrefix().isEmpty() ? config.modulePrefix() : cls.getSimpleName();
        Level level = config.level() != Level.D ? config.level() : config.logLevel();
        return new Log(tag, level);
    }

    public static Log forClass(Class<?> cls) {
        return getLog(cls);
    }

    public static Log getLogger(Class<?> cls) {
        return getLog(cls);
    }

    public void d(String msg) {
        write(Level.D, msg);
    }

    public void debug(String msg) {
        d(msg);
    }

    public void i(String msg) {
        write(Level.I, msg);
    }

    private void write(Level level, String msg) {
        // With mLevel I, d() drops its message because D ranks before I, while i() prints it.
        if (level.compareTo(mLevel) >= 0) {
            android.util.Log.println(level.mPriority, mTag, msg);
        }
    }
}
