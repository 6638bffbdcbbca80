/*
 * Loads the built plugin jar into a real plugin manager backed by a deep-stubbed mock server, then
 * checks how it handles wolf clicks and wolf damage. The class-level setup enables the plugin
 * once, and the teardown disables it, so every test shares the same manager, plugin and log. Each
 * test fires events at mocked wolves through the manager and verifies the calls the plugin made on
 * those mocks. The scheduler mock's recorded calls are cleared before each test.
 */
package dk.net.norlania.mads.NoWolfReserved;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.CreatureType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Wolf;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class NoWolfReservedTest {
	/**
	 * Deep stubs make server.getScheduler() return the same mock on every call, so tests can
	 * verify scheduled tasks on it.
	 */
	private static Server server = mock(Server.class, RETURNS_DEEP_STUBS);
	/**
	 * Gets its messages from the filter set up in enable; the enable and disable tests look up
	 * messages here.
	 */
	private static List<String> log = new ArrayList<>();
	private static Logger minecraft = Logger.getLogger("Minecraft");
	private static SimplePluginManager manager;
	private static Plugin plugin;
	/**
	 * JUnit builds a new instance for each test, so every test gets a new clicking player, who
	 * also owns the "own" and "waiting" wolves.
	 */
	private Player player = mock(Player.class);

	@BeforeClass
	public static void enable() throws Exception {
		when(server.getLogger()).thenReturn(Logger.getLogger("server"));
		manager = new SimplePluginManager(server, new SimpleCommandMap(server));
		when(server.getPluginManager()).thenReturn(manager);
		Bukkit.setServer(server);
		// ArrayList.add always returns true, so the filter records each message without blocking
		// the log record.
		minecraft.setFilter(record -> log.add(record.getMessage()));
		manager.registerInterface(JavaPluginLoader.class);
		// The jar must already be built at this path, or loading fails before any test runs.
		plugin = manager.loadPlugin(new File("target/NoWolfReserved.jar"));
		manager.enablePlugin(plugin);
	}

	@AfterClass
	public static void disable() {
		manager.disablePlugin(plugin);
		assertTrue(log.contains("NoWolfReserved disabled!"));
	}

	@Before
	public void clearScheduler() {
		// Without this, a verify on the shared scheduler could match a task that another test
		// scheduled.
		clearInvocations(server.getScheduler());
	}

	private Wolf wolf(boolean tamed, Player owner, boolean waiting) {
		Wolf wolf = mock(Wolf.class);
		when(wolf.isTamed()).thenReturn(tamed);
		when(wolf.getOwner()).thenReturn(owner);
		// The age lock stands in for "waiting to breed"; the plugin sets and clears it around
		// breeding.
		when(wolf.getAgeLock()).thenReturn(waiting);
		return wolf;
	}

	/**
	 * The returned stack shows what was used up: clicking with 2 items and getting back 1 means
	 * one was eaten.
	 */
	private ItemStack click(Wolf wolf, Material type, int amount) {
		ItemStack item = new ItemStack(type, amount);
		when(player.getItemInHand()).thenReturn(item);
		manager.callEvent(new PlayerInteractEntityEvent(player, wolf));
		return item;
	}

	private boolean damageCancelled(Entity damager, Entity wolf) {
		EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, wolf, DamageCause.ENTITY_ATTACK, 1);
		manager.callEvent(event);
		return event.isCancelled();
	}

	@Test
	public void enableLogsAndRegistersListener() {
		assertTrue(log.contains("NoWolfReserved enabled!"));
		assertFalse(HandlerList.getRegisteredListeners(plugin).isEmpty());
	}

	@Test
	public void boneTakesOverAnotherPlayersWolf() {
		Wolf wolf = wolf(true, mock(Player.class), false);
		// Two bones go in and one comes back, so a takeover costs exactly one bone.
		assertEquals(1, click(wolf, Material.BONE, 2).getAmount());
		verify(wolf).setOwner(player);
		verify(wolf).playEffect(EntityEffect.WOLF_HEARTS);
		// With a single bone, the plugin clears the hand (null) rather than leaving a stack of
		// zero.
		click(wolf(true, mock(Player.class), false), Material.BONE, 1);
		verify(player).setItemInHand(null);
	}

	@Test
	public void fedWolfBreedsWithWaitingPartner() {
		Wolf fed = wolf(true, player, false), partner = wolf(true, player, true);
		World world = mock(World.class);
		Location at = new Location(world, 1, 2, 3);
		when(fed.getWorld()).thenReturn(world);
		when(fed.getLocation()).thenReturn(at);
		// The radii must match the plugin's query exactly; other arguments get Mockito's default
		// empty list, so no partner would be found.
		when(fed.getNearbyEntities(20, 5, 20)).thenReturn(Arrays.<Entity>asList(partner));
		assertEquals(1, click(fed, Material.RAW_BEEF, 2).getAmount());
		verify(fed).playEffect(EntityEffect.WOLF_HEARTS);
		verify(fed).setAgeLock(true);
		verify(fed).setTarget(partner);
		verify(partner).setTarget(fed);

		ArgumentCaptor<Runnable> task = ArgumentCaptor.forClass(Runnable.class);
		// The 60-tick task is captured and run by hand, standing in for the delay, so its spawn
		// and reset effects can be verified.
		verify(server.getScheduler()).scheduleSyncDelayedTask(eq(plugin), task.capture(), eq(60L));
		task.getValue().run();
		verify(world).spawnCreature(at, CreatureType.WOLF);
		verify(fed).setTarget(null);
		verify(fed).setAgeLock(false);
		verify(partner).setTarget(null);
		verify(partner).setAgeLock(false);
	}

	@Test
	public void lastMeatEmptiesHandAndPairsWithOneWolfOnly() {
		Wolf fed = wolf(true, player, false), first = wolf(true, player, true), second = wolf(true, player, true);
		// Both wolves are waiting, but only the first should pair; the checks below show the
		// second is never touched.
		when(fed.getNearbyEntities(20, 5, 20)).thenReturn(Arrays.<Entity>asList(first, second));
		click(fed, Material.RAW_BEEF, 1);
		verify(player).setItemInHand(null);
		verify(server.getScheduler()).scheduleSyncDelayedTask(eq(plugin), any(Runnable.class), eq(60L));
		verify(second, never()).setTarget(any());
		verify(second, never()).setAgeLock(anyBoolean());
	}

	@Test
	public void ignoresWrongItemOwnUntamedOrWaitingWolf() {
		Wolf other = wolf(true, mock(Player.class), false), own = wolf(true, player, false);
		Wolf untamed = wolf(false, null, false), waiting = wolf(true, player, true);
		// Each amount staying at 2 shows no item was used up for these ignored cases.
		assertEquals(2, click(other, Material.STICK, 2).getAmount());
		assertEquals(2, click(other, Material.RAW_BEEF, 2).getAmount());
		assertEquals(2, click(own, Material.BONE, 2).getAmount());
		assertEquals(2, click(untamed, Material.BONE, 2).getAmount());
		assertEquals(2, click(waiting, Material.RAW_BEEF, 2).getAmount());
		for(Wolf wolf : Arrays.asList(other, own, untamed, waiting)) {
			verify(wolf, never()).setOwner(any());
			verify(wolf, never()).setAgeLock(anyBoolean());
		}
	}

	@Test
	public void damageIsCancelledOnlyBetweenWaitingWolves() {
		// Only a waiting wolf hitting another waiting wolf is cancelled; one side not waiting, or
		// a player attacker, lets damage through.
		assertTrue(damageCancelled(wolf(true, player, true), wolf(true, player, true)));
		assertFalse(damageCancelled(wolf(true, player, true), wolf(true, player, false)));
		assertFalse(damageCancelled(wolf(true, player, false), wolf(true, player, true)));
		assertFalse(damageCancelled(player, wolf(true, player, true)));
	}
}
