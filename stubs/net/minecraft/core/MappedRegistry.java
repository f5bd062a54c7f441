// Stand-in for Minecraft's MappedRegistry: only what this mod calls.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<String>> tags = new LinkedHashMap<>();
    private final Map<TagKey<T>, Set<String>> builtInTags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Registers the value; registering an id again rebinds its holder to the new value. */
    @Override
    public synchronized Holder.Reference<T> register(ResourceLocation id, T value) {
        // Registering an id again replaces its value here, while Minecraft's registry rejects a
        // duplicate key and refuses any registration once frozen.
        Holder.Reference<T> holder = byId.computeIfAbsent(id, k -> new Holder.Reference<>(ResourceKey.create(key, k), null));
        if (holder.isBound()) {
            byValue.remove(holder.value());
        }
        holder.bindValue(value);
        byValue.put(value, id);
        return holder;
    }

    @Override
    public synchronized ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> holders() {
        return byId.values().stream().toList().stream();
    }

    @Override
    public synchronized void addTagEntries(TagKey<T> tag, Collection<String> entries) {
        tags.computeIfAbsent(tag, k -> new LinkedHashSet<>()).addAll(entries);
    }

    @Override
    public synchronized void addBuiltInTagEntries(TagKey<T> tag, Collection<String> entries) {
        builtInTags.computeIfAbsent(tag, k -> new LinkedHashSet<>()).addAll(entries);
        addTagEntries(tag, entries);
    }

    @Override
    public synchronized void clearTags() {
        tags.clear();
        builtInTags.forEach(this::addTagEntries);
    }

    @Override
    public synchronized boolean isInTag(TagKey<T> tag, ResourceLocation id) {
        return contains(tag, id.toString(), new HashSet<>());
    }

    private boolean contains(TagKey<T> tag, String id, Set<TagKey<T>> seen) {
        if (!seen.add(tag)) {
            return false;
        }
        for (String entry : tags.getOrDefault(tag, Set.of())) {
            if (entry.startsWith("#")
                    ? contains(TagKey.create(key, ResourceLocation.parse(entry.substring(1))), id, seen)
                    : ResourceLocation.parse(entry).toString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
