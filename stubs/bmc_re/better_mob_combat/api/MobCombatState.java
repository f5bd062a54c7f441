// Stand-in for Better Mob Combat Reimagined's MobCombatState (its mixin adds this to mobs): only what this mod calls.
package bmc_re.better_mob_combat.api;

public interface MobCombatState {
    int bmc$getAttackCooldown();

    void bmc$setAttackCooldown(int ticks);
}
