// Stand-in for FML's IExtensionPoint: only what this mod calls.
package net.neoforged.fml;

public interface IExtensionPoint {
}
