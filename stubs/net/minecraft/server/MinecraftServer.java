// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class MinecraftServer {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final RecipeManager recipeManager = new RecipeManager();
    private final GameProfile singleplayerProfile;
    private Commands commands;
    private boolean published;
    private boolean pvp = true;
    // The data of players who logged out, loaded again when the same profile logs in.
    private final Map<UUID, ServerPlayer> savedPlayers = new HashMap<>();

    public MinecraftServer(GameProfile singleplayerProfile) {
        this.singleplayerProfile = singleplayerProfile;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionType(true)));
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public RecipeManager recipeManager() { return recipeManager; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public PlayerList m_6846_() { return playerList; }

    public Commands m_129892_() {
        if (commands == null) commands = new Commands();
        return commands;
    }

    public GameProfile m_236731_() { return singleplayerProfile; }

    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && profile.getName().equals(singleplayerProfile.getName());
    }

    /**
     * Fixed at false here, while Minecraft's dedicated server returns true.
     */
    public boolean m_6982_() { return false; }

    public boolean m_6992_() { return published; }

    public void setPublished(boolean published) { this.published = published; }

    /**
     * Fixed at true, where Minecraft returns the server's pvp setting.
     */
    public boolean m_129799_() { return pvp; }

    public boolean m_18695_() { return Thread.currentThread() == serverThread; }

    public void execute(Runnable task) { pending.add(task); }

    /**
     * The task is queued until runPending even on the server thread, whereas Minecraft runs it at
     * once there; only a RuntimeException fails the future.
     */
    public <V> CompletableFuture<V> m_18691_(Supplier<V> task) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(task.get());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    public int runPending() {
        int ran = 0;
        for (Runnable task; (task = pending.poll()) != null; ran++) task.run();
        return ran;
    }

    public void placeNewPlayer(ServerPlayer player) {
        ServerPlayer saved = savedPlayers.remove(player.m_20148_());
        if (saved != null && saved != player) player.loadSavedData(saved);
        playerList.add(player);
        player.m_9236_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savedPlayers.put(player.m_20148_(), player);
        playerList.remove(player);
        player.m_9236_().removeEntity(player);
    }

    // The respawn: a new player object for the same profile at the level's spawn; Forge posts Clone.
    public ServerPlayer respawn(ServerPlayer old) {
        ServerLevel level = old.m_284548_();
        ServerPlayer player = new ServerPlayer(this, level, old.m_36316_());
        // Fixed position; the respawn dimension and position kept on the old player are ignored,
        // unlike Minecraft.
        player.m_6034_(0.5, 64, 0.5);
        playerList.remove(old);
        level.removeEntity(old);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, !old.m_6084_()));
        level.m_7967_(player);
        playerList.add(player);
        return player;
    }

    /**
     * Posts no ServerTickEvent, which Forge posts around each Minecraft server tick.
     */
    public void tickServer() {
        runPending();
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.tick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
        }
    }
}
