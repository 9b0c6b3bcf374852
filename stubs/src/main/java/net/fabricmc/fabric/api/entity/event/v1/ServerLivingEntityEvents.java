// Stand-in for Fabric API's ServerLivingEntityEvents.
package net.fabricmc.fabric.api.entity.event.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public final class ServerLivingEntityEvents {

    public static final Event<AfterDamage> AFTER_DAMAGE = new Event<>();
    /**
     * AFTER_DEATH is a plain BiConsumer here, not Fabric API's AfterDeath interface.
     */
    public static final Event<BiConsumer<Entity, DamageSource>> AFTER_DEATH = new Event<>();

    private ServerLivingEntityEvents() {}

    @FunctionalInterface
    public interface AfterDamage {
        void afterDamage(Entity entity, DamageSource source, float baseDamageTaken, float damageTaken, boolean blocked);
    }
}
