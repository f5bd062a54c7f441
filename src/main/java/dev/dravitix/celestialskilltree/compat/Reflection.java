package dev.dravitix.celestialskilltree.compat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reflective calls into the optional integrations, so this mod compiles without
 * those sources. Looked-up classes are cached by name, and the methods reached per
 * argument shape are cached.
 */
public final class Reflection {
    /**
     * Only found classes are cached; a missing class is looked up again on every call.
     */
    private static final Map<String, Class<?>> TYPES = new ConcurrentHashMap<>();
    /**
     * Keyed by the runtime classes of the arguments, so each concrete argument class gets its own
     * entry. A null argument contributes a null element.
     */
    private static final Map<MethodKey, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Mirrors Java's widening primitive conversions after unboxing, which Method.invoke also
     * applies. An Integer can fill a long or double parameter, but a Long cannot fill an int, and
     * char widens to int but not to short.
     */
    private static final Map<Class<?>, Set<Class<?>>> WIDENS_FROM = Map.of(
            boolean.class, Set.of(Boolean.class),
            char.class, Set.of(Character.class),
            byte.class, Set.of(Byte.class),
            short.class, Set.of(Short.class, Byte.class),
            int.class, Set.of(Integer.class, Short.class, Byte.class, Character.class),
            long.class, Set.of(Long.class, Integer.class, Short.class, Byte.class, Character.class),
            float.class, Set.of(Float.class, Long.class, Integer.class, Short.class, Byte.class, Character.class),
            double.class, Set.of(Double.class, Float.class, Long.class, Integer.class,
                    Short.class, Byte.class, Character.class));

    /** Raised when a reflective target is missing from the installed mod version. */
    public static final class Failure extends IllegalStateException {
        Failure(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private record MethodKey(Class<?> owner, String name, List<Class<?>> argumentTypes) {}

    private Reflection() {}

    /** Calls a public instance method, matching arguments by assignment compatibility. */
    public static <T> T call(Object target, String method, Object... arguments) {
        // The unchecked cast is only checked where the caller assigns the result. target must be
        // non-null, and its runtime class is searched, not its declared type.
        return (T) invoke(target.getClass(), target, method, arguments);
    }

    /** Calls a static method, matching arguments by assignment compatibility. */
    public static Object callStatic(String className, String method, Object... arguments) {
        return invoke(type(className), null, method, arguments);
    }

    /** Reads a public field. */
    public static Object field(Object target, String name) {
        return readField(target.getClass(), target, name);
    }

    /** Reads a public static field. */
    public static <T> T staticField(String className, String name) {
        return (T) readField(type(className), null, name);
    }

    /** Reads a static field declared on the class itself, whatever its access. */
    public static <T> T hiddenStaticField(String className, String name) {
        try {
            // getDeclaredField ignores superclasses. An InaccessibleObjectException from
            // setAccessible is a RuntimeException and is wrapped too.
            Field field = type(className).getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            throw new Failure("cannot read " + className + "." + name, failure);
        }
    }

    /** Builds an instance through a public constructor matched by assignment compatibility. */
    public static Object construct(String className, Object... arguments) {
        Class<?> owner = type(className);
        try {
            // The first accepting constructor wins, and getConstructors has no fixed order. With
            // null or loosely typed arguments, the choice between overloads is not fixed.
            Constructor<?> constructor = Arrays.stream(owner.getConstructors())
                    .filter(candidate -> accepts(candidate.getParameterTypes(), arguments))
                    .findFirst()
                    .orElseThrow(() -> new NoSuchMethodException(className));
            // An exception thrown inside the constructor arrives as InvocationTargetException and
            // becomes a Failure, which disables the side immediately instead of being counted.
            return constructor.newInstance(arguments);
        } catch (ReflectiveOperationException failure) {
            throw new Failure("cannot construct " + className, failure);
        }
    }

    /** Throws a {@link Failure} if any of the classes cannot be loaded; none is initialized. */
    public static void requireTypes(String... classNames) {
        for (String className : classNames) {
            try {
                // initialize=false keeps static initializers from running.
                Class.forName(className, false, Reflection.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError missing) {
                throw new Failure("missing class " + className, missing);
            }
        }
    }

    /** Whether the class exists and loads in the installed version. */
    public static boolean exists(String className) {
        try {
            // This form initializes the class. A failing static initializer raises
            // ExceptionInInitializerError, a LinkageError, so the class counts as absent.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    public static boolean isInstance(String className, Object candidate) {
        return type(className).isInstance(candidate);
    }

    /** The class, memoized; throws a {@link Failure} when it is missing. */
    public static Class<?> type(String className) {
        Class<?> known = TYPES.get(className);
        // Two threads may both load the class, but the second put stores the same Class. A
        // LinkageError from forName propagates unwrapped.
        if (known != null) return known;
        try {
            Class<?> found = Class.forName(className);
            TYPES.put(className, found);
            return found;
        } catch (ClassNotFoundException failure) {
            throw new Failure("missing class " + className, failure);
        }
    }

    private static Object invoke(Class<?> owner, Object target, String method, Object[] arguments) {
        try {
            // An exception thrown by the called method surfaces as a Failure and disables the side
            // at once. An IllegalArgumentException from invoke is not wrapped, so it is only
            // counted.
            return cachedMethod(owner, method, arguments).invoke(target, arguments);
        } catch (ReflectiveOperationException failure) {
            throw new Failure("cannot call " + owner.getName() + "." + method, failure);
        }
    }

    /**
     * Resolves the method once per owner, name and argument classes, so repeated
     * calls do not rewalk the whole method table.
     */
    private static Method cachedMethod(Class<?> owner, String name, Object[] arguments) throws NoSuchMethodException {
        MethodKey key = new MethodKey(owner, name,
                Arrays.stream(arguments).<Class<?>>map(argument -> argument == null ? null : argument.getClass()).toList());
        Method known = METHODS.get(key);
        if (known != null) return known;
        // A failed lookup is not cached and is repeated on the next call.
        Method found = find(owner, name, arguments);
        METHODS.put(key, found);
        return found;
    }

    private static Method find(Class<?> owner, String name, Object[] arguments) throws NoSuchMethodException {
        return Arrays.stream(owner.getMethods())
                .filter(method -> method.getName().equals(name) && accepts(method.getParameterTypes(), arguments))
                .findFirst()
                .map(method -> publicDeclaration(owner, method))
                .orElseThrow(() -> new NoSuchMethodException(owner.getName() + "." + name));
    }

    /**
     * When the method's declaring class is not public, looks up the same method on the
     * interfaces the owner implements directly, so it can be invoked without
     * {@link Method#setAccessible}.
     */
    private static Method publicDeclaration(Class<?> owner, Method method) {
        // Invoking a public method through a non-public declaring class throws
        // IllegalAccessException outside its package. Only the owner's direct interfaces are
        // tried; otherwise the original method is returned.
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) return method;
        for (Class<?> contract : owner.getInterfaces()) {
            try {
                return contract.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException notDeclaredHere) {
                // Try the next interface.
            }
        }
        return method;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] arguments) {
        // Varargs are not expanded: the arity must match, and a varargs parameter needs an array
        // argument.
        if (parameters.length != arguments.length) return false;
        for (int i = 0; i < parameters.length; i++) {
            if (!accepts(parameters[i], arguments[i])) return false;
        }
        return true;
    }

    /**
     * Primitive parameters accept any non-null argument whose wrapper widens to
     * them; reference parameters accept null or any instance of their type.
     */
    private static boolean accepts(Class<?> parameter, Object argument) {
        if (parameter.isPrimitive()) {
            // null never matches a primitive parameter.
            return argument != null && WIDENS_FROM.get(parameter).contains(argument.getClass());
        }
        // null matches any reference parameter, so with null arguments the overload picked depends
        // on getMethods order.
        return argument == null || parameter.isInstance(argument);
    }

    private static Object readField(Class<?> owner, Object target, String name) {
        try {
            return owner.getField(name).get(target);
        } catch (ReflectiveOperationException failure) {
            throw new Failure("cannot read " + owner.getName() + "." + name, failure);
        }
    }
}
