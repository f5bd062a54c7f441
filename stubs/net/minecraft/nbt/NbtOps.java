// Stand-in for Minecraft's NbtOps: only what this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createNumeric(Number value) {
        return switch (value) {
            case Byte b -> ByteTag.valueOf(b);
            case Short s -> ShortTag.valueOf(s);
            case Integer i -> IntTag.valueOf(i);
            case Long l -> LongTag.valueOf(l);
            case Float f -> FloatTag.valueOf(f);
            default -> DoubleTag.valueOf(value.doubleValue());
        };
    }

    @Override
    public Tag createList(List<Tag> elements) {
        // A list of int, byte or long tags stays a ListTag here, where Minecraft's NbtOps packs it
        // into the matching array tag.
        ListTag list = new ListTag();
        list.addAll(elements);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag tag ? DataResult.success(tag.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag tag ? DataResult.success(tag.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof IntArrayTag array) {
            List<Tag> ints = new ArrayList<>();
            for (int value : array.getAsIntArray()) {
                ints.add(IntTag.valueOf(value));
            }
            return DataResult.success(ints);
        }
        // Byte-array and long-array tags fall to the error here; Minecraft's NbtOps reads them as
        // lists.
        return input instanceof ListTag list ? DataResult.success(new ArrayList<>(list))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag tag)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        Map<String, Tag> entries = new LinkedHashMap<>();
        tag.getAllKeys().forEach(key -> entries.put(key, tag.get(key)));
        return DataResult.success(entries);
    }
}
