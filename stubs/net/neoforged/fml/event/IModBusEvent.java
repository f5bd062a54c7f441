// Stand-in for FML's IModBusEvent: only what this mod calls.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
