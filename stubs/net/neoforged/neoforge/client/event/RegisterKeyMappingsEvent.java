// Stand-in for NeoForge's RegisterKeyMappingsEvent: only what this mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Every KeyMapping already listens from its construction; registering adds nothing here. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    public void register(KeyMapping mapping) {
    }
}
