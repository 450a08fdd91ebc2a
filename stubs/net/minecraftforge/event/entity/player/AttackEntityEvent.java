// Stand-in for Minecraft Forge 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class AttackEntityEvent extends PlayerEvent {
    public AttackEntityEvent(Player player, Entity target) {
        super(player);
    }
}
