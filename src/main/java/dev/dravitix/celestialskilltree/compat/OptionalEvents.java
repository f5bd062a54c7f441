package dev.dravitix.celestialskilltree.compat;

import dev.dravitix.celestialskilltree.CelestialSkillTree;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Keeps optional integrations from failing with the player.
 *
 * <p>A linkage or reflection failure switches the integration off at once for this
 * session; other runtime failures are counted and switch it off once they repeat
 * often enough.
 */
public final class OptionalEvents {
    /**
     * Counts every unexpected failure in the session, not consecutive ones. The counter is never
     * reset, and the 20th failure disables the side.
     */
    private static final int UNEXPECTED_FAILURE_LIMIT = 20;
    /**
     * Concurrent collections, because handlers may fail on several threads at once.
     */
    private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();
    private static final Map<String, AtomicInteger> UNEXPECTED_FAILURES = new ConcurrentHashMap<>();

    private OptionalEvents() {}

    /**
     * Listens unless the event class is missing at runtime; a missing event type
     * leaves the side off instead of breaking startup.
     */
    @SuppressWarnings("unchecked")
    public static <E extends Event> void listen(String integration, String eventClass, Consumer<E> handler) {
        try {
            // Class.forName also initializes the event class. A missing class raises
            // ClassNotFoundException, which is caught below.
            Class<E> type = (Class<E>) Class.forName(eventClass);
            // Canceled events are not delivered. The listener stays registered after the side is
            // switched off, and guard then returns at once.
            NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, type,
                    event -> guard(integration, () -> handler.accept(event)));
        } catch (ReflectiveOperationException | LinkageError failure) {
            disable(integration, "listening to " + eventClass, failure);
        }
    }

    /** Runs the handler and switches its side off when the installed version fails. */
    public static void guard(String integration, Runnable action) {
        guard(integration, "handling an event", action);
    }

    /**
     * As {@link #guard(String, Runnable)}, with the step named in the log - some
     * failures belong to the setup around the handler, not to it.
     */
    public static void guard(String integration, String step, Runnable action) {
        guarded(integration, step, null, () -> { action.run(); return null; });
    }

    /**
     * Answers a query, or the given fallback when the integration is off or the
     * query fails.
     */
    public static <T> T guarded(String integration, T fallback, Supplier<T> query) {
        return guarded(integration, "querying it", fallback, query);
    }

    /**
     * As {@link #guarded(String, Object, Supplier)}, with the step named in the log.
     *
     * <p>A {@link LinkageError} or {@link Reflection.Failure} disables the side on the
     * first occurrence, since retrying can only repeat the failure. Any other runtime
     * failure is logged once and counted; only a recurring failure disables the side.
     */
    private static <T> T guarded(String integration, String step, T fallback, Supplier<T> query) {
        // Checked first, so a disabled side never runs its code again this session.
        if (DISABLED.contains(integration)) return fallback;
        try {
            return query.get();
        } catch (LinkageError | Reflection.Failure versionMismatch) {
            disable(integration, step, versionMismatch);
            return fallback;
        } catch (RuntimeException unexpected) {
            countUnexpected(integration, step, unexpected);
            return fallback;
        }
    }

    public static boolean isDisabled(String integration) {
        return DISABLED.contains(integration);
    }

    public static Set<String> disabled() {
        return Set.copyOf(DISABLED);
    }

    private static void countUnexpected(String integration, String step, RuntimeException failure) {
        int failures = UNEXPECTED_FAILURES.computeIfAbsent(integration, key -> new AtomicInteger()).incrementAndGet();
        // Only the first failure is logged; failures 2 to 19 stay silent until the one that
        // disables the side.
        if (failures == 1) {
            CelestialSkillTree.LOGGER.error(
                    "{} integration failed while {}; it stays on unless this repeats",
                    integration, step, failure);
        }
        if (failures >= UNEXPECTED_FAILURE_LIMIT) {
            disable(integration, step + " (" + failures + " failures)", failure);
        }
    }

    private static void disable(String integration, String step, Throwable failure) {
        // add returns true only once, so the warning is logged once even if threads race past the
        // limit.
        if (DISABLED.add(integration)) {
            CelestialSkillTree.LOGGER.warn(
                    "{} integration disabled: failed while {} with the installed version", integration, step, failure);
        }
    }
}
