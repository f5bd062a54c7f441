// Stand-in for Minecraft's Registry: only what this mod calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    Holder.Reference<T> register(ResourceLocation id, T value);

    ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    Stream<Holder.Reference<T>> holders();

    /** Host and tests: adds entries ("ns:path" ids or "#ns:path" tag references) to a tag. */
    void addTagEntries(TagKey<T> tag, Collection<String> entries);

    /** The game's own members of a tag (its built-in data pack): they stay when a reload clears the tags. */
    void addBuiltInTagEntries(TagKey<T> tag, Collection<String> entries);

    /** Host and tests: empties every tag of this registry, down to the game's built-in members. */
    void clearTags();

    /** True when the id is in the tag, nested "#tag" entries included. */
    boolean isInTag(TagKey<T> tag, ResourceLocation id);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        return registry.register(id, value);
    }

    default T get(ResourceLocation id) {
        return getHolder(id).map(Holder::value).orElse(null);
    }

    default Optional<T> getOptional(ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    default boolean containsKey(ResourceLocation id) {
        return getHolder(id).isPresent();
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return getHolder(key.location());
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = getKey(value);
        return id == null ? Holder.direct(value) : getHolder(id).<Holder<T>>map(h -> h).orElseThrow();
    }

    default Stream<T> stream() {
        return holders().map(Holder::value);
    }

    default java.util.Iterator<T> iterator() {
        return stream().iterator();
    }

    default Optional<Holder<T>> getRandomElementOf(TagKey<T> tag, RandomSource random) {
        List<Holder<T>> members = holders().filter(h -> isInTag(tag, h.key().location())).<Holder<T>>map(h -> h).toList();
        return members.isEmpty() ? Optional.empty() : Optional.of(members.get(random.nextInt(members.size())));
    }
}
