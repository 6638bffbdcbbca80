/*
 * Handles wolf damage and right-click events, using age lock as a shared "waiting to breed" flag.
 * Damage between two locked wolves is cancelled. Right-clicking another player's tamed wolf with
 * one item type hands the wolf over. An owner feeding certain item types locks the wolf, pairs it
 * with the first locked wolf nearby, and after a delay spawns a new wolf and unlocks both.
 */
package dk.net.norlania.mads.NoWolfReserved;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.entity.CreatureType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;

public class NoWolfReservedListener implements Listener {
	private NoWolfReserved plugin;
	
	public NoWolfReservedListener(NoWolfReserved plugin) { 
		// Registration comes before the plugin is stored, but no handler reads the field until
		// Breed's scheduled task.
		plugin.getServer().getPluginManager().registerEvents(this, plugin);
		this.plugin = plugin;
	}

	@EventHandler
	public void Damage(EntityDamageEvent event) {
		if(event instanceof EntityDamageByEntityEvent) {
			EntityDamageByEntityEvent evt = (EntityDamageByEntityEvent) event;

			if(evt.getDamager() instanceof Wolf && evt.getEntity() instanceof Wolf) {
				Wolf one = (Wolf) evt.getDamager();
				Wolf two = (Wolf) evt.getEntity();
				
				// Damage is cancelled only when both wolves are locked; a locked and an unlocked
				// wolf still hurt each other.
				if(one.getAgeLock() && two.getAgeLock()) {
					event.setCancelled(true);
				}
			}
		}
	}

	@EventHandler
	public void Tame(PlayerInteractEntityEvent tame) {
		Player player = tame.getPlayer();
		ItemStack item = player.getItemInHand();

		if(tame.getRightClicked() instanceof Wolf) {
			Wolf wolf = (Wolf) tame.getRightClicked();

			if(wolf.isTamed() && item.getTypeId() == 352 && wolf.getOwner() != player) {
				// Uses up one item; a stack of 1 drops to 0, so the hand is cleared.
				item.setAmount(item.getAmount()-1);
				if(item.getAmount() == 0) {
					player.setItemInHand(null);
				}
				wolf.setOwner(player);
				wolf.playEffect(EntityEffect.WOLF_HEARTS);
			}
		}
	}

	@EventHandler
	public void Breed(PlayerInteractEntityEvent breed) {
		Player player = breed.getPlayer();
		ItemStack item = player.getItemInHand();

		if(breed.getRightClicked() instanceof Wolf) {
			final Wolf wolf = (Wolf) breed.getRightClicked();

			if(wolf.isTamed() && !wolf.getAgeLock() && (item.getTypeId() == 319 || item.getTypeId() == 320 ||
					item.getTypeId() == 349 || item.getTypeId() == 350 || item.getTypeId() == 363 || 
					item.getTypeId() == 364 || item.getTypeId() == 365 || item.getTypeId() == 366) && wolf.getOwner() == player) {
				item.setAmount(item.getAmount()-1);
				if(item.getAmount() == 0) {
					player.setItemInHand(null);
				}
				wolf.playEffect(EntityEffect.WOLF_HEARTS);
				// The lock stays on even if no partner is found, so a wolf fed later nearby can
				// pair with this one.
				wolf.setAgeLock(true);

				for(Entity e : wolf.getNearbyEntities(20,5,20)) {
					if(e instanceof Wolf) {
						final Wolf target = (Wolf) e;

						// The first age-locked wolf in range becomes the partner.
						if(target.getAgeLock()) {
							wolf.setTarget(target);
							target.setTarget(wolf);

							// After a 60-tick delay on the server thread, a wolf spawns at the fed
							// wolf's location and both wolves' targets and locks are cleared.
							Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
								@Override
								public void run() {
									wolf.getWorld().spawnCreature(wolf.getLocation(), CreatureType.WOLF);

									// Deselect targets and age locking
									wolf.setTarget(null);
									wolf.setAgeLock(false);
									target.setTarget(null);
									target.setAgeLock(false);
								}
							}, 60);
							// Returning after the first partner means each feed schedules at most
							// one pairing.
							return;
						}
					}
				}
			}
		}
	}
}
