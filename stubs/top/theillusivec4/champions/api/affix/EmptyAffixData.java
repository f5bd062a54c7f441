// Stand-in for Champions' EmptyAffixData: only what this mod calls.
package top.theillusivec4.champions.api.affix;

public final class EmptyAffixData {
}
