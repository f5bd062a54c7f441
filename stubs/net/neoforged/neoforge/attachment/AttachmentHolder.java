// Stand-in for NeoForge's AttachmentHolder: only what this mod calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder implements IAttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();

    @Override
    public boolean hasData(AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, t -> type.createDefault());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) {
        return (T) attachments.put(type, data);
    }

    /** Every attachment with a codec, keyed by its registry id, encoded to NBT through its codec. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeAttachments() {
        // Gives an empty tag when nothing is saved, where NeoForge gives null.
        CompoundTag tag = new CompoundTag();
        attachments.forEach((type, value) -> {
            Codec<Object> codec = (Codec<Object>) type.codec();
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (codec != null && id != null) {
                // Encodes with plain NbtOps, without registry access, unlike NeoForge, which
                // encodes through the registry lookup it is given.
                tag.put(id.toString(), codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow());
            }
        });
        return tag;
    }

    /** Reads back what {@link #serializeAttachments()} wrote. */
    @SuppressWarnings("unchecked")
    public void deserializeAttachments(CompoundTag tag) {
        for (String key : tag.getAllKeys()) {
            AttachmentType<Object> type =
                    (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.get(ResourceLocation.parse(key));
            if (type != null && type.codec() != null) {
                attachments.put(type, type.codec().parse(NbtOps.INSTANCE, tag.get(key)).getOrThrow());
            }
        }
    }

    /** Copies the saved attachments to another holder through NBT; on death only the copyOnDeath ones. */
    public void copyAttachmentsTo(AttachmentHolder target, boolean death) {
        CompoundTag saved = serializeAttachments();
        attachments.keySet().stream()
                .filter(type -> death && !type.copyOnDeath())
                .map(NeoForgeRegistries.ATTACHMENT_TYPES::getKey)
                .forEach(id -> saved.remove(id.toString()));
        target.deserializeAttachments(saved);
    }
}
