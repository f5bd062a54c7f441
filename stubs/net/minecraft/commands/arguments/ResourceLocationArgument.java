// Stand-in for Minecraft's ResourceLocationArgument: only what this mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;

public final class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    private ResourceLocationArgument() {}

    public static ResourceLocationArgument id() {
        return new ResourceLocationArgument();
    }

    public static ResourceLocation getId(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, ResourceLocation.class);
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isAllowed(reader.peek())) {
            reader.skip();
        }
        String id = reader.getString().substring(start, reader.getCursor());
        ResourceLocation parsed = id.isEmpty() ? null : ResourceLocation.tryParse(id);
        // Trailing characters fail here as an invalid ID, while in real Brigadier the dispatcher
        // reports them afterwards as missing whitespace.
        if (parsed == null || reader.canRead() && reader.peek() != ' ') {
            String token = reader.getString().substring(start).split(" ", 2)[0];
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID '" + token + "'", reader.getString(), start);
        }
        return parsed;
    }

    private static boolean isAllowed(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.' || c == '-';
    }
}
