// Example host, not part of the mod: does what Forge, Minecraft and the voice chat mod do to start this mod, as an
// integrated single-player game in one JVM, then takes typed lines and prints what the player would see.
package example;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import cursedfate.CursedfateMod;
import cursedfate.client.AbilityKeyMappings;
import cursedfate.network.CursedfateModVariables;
import de.maxhenkel.voicechat.VoicechatHost;
import dev.sandy.cursedchant.CursedFateVoiceMod;
import dev.sandy.cursedchant.client.ChantClient;
import dev.sandy.cursedchant.client.ChantImpactPost;
import dev.sandy.cursedchant.voice.CursedFateVoicePlugin;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Boots an integrated single-player world in one JVM, then drives it from typed lines and reports
 * what the player would see. The constructor has to run in order: it sets the config folder and
 * starts the cursedfate mod and the example addon. It then constructs this mod and posts the
 * key-mapping and reload-listener registrations. Next it builds a 33 by 33 floor at y 63 and
 * starts the voice server, and only then places the server player, its client copy under the same
 * entity id, and the voice client. Each line goes through run and act to one handler; handlers
 * queue output with the synchronized say, since voice callbacks may call it from the speaker
 * thread, and drain adds what observe notices before emptying the queue. Each tick runs the
 * server, then the client: takeServerMoves copies into the local player what the server changed
 * since the sent* fields were recorded, and walk moves the local player and copies the result
 * back.
 */
public final class GameExample {
    public final MinecraftServer server;
    public ServerPlayer player;
    public final VoicechatHost voice = new VoicechatHost();
    public final Minecraft client = Minecraft.m_91087_();
    private final List<String> out = new ArrayList<>();
    private int seenMessages;
    private Screen seenScreen;
    private List<String> seenHud = List.of();
    private List<String> seenScreenText = List.of();
    private ServerPlayer reportedDead;
    // What the client's last movement packet gave the server, to tell what the server did to the player since.
    private ServerPlayer sentPlayer;
    private Vec3 sentPosition, sentMotion;
    private float sentYaw, sentPitch;

    public static void main(String[] args) throws Exception {
        GameExample game = new GameExample(Paths.get(args.length > 0 ? args[0] : "run"));
        game.print(game.awaitModel(120_000));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) game.print(game.run(line.strip()));
        game.voice.stopServer();
    }

    // Boots as the hosts would: mods and configs, client registrations, the server, the voice server, the player's login.
    public GameExample(Path workDir) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        Files.createDirectories(workDir.resolve("config"));
        FMLPaths.CONFIGDIR.set(workDir.resolve("config").toAbsolutePath());
        CursedfateMod.init();
        ExampleAddon.init();
        ModList.get().addMod(CursedFateVoiceMod.MOD_ID, modVersion(),
                Paths.get(CursedFateVoiceMod.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        ModLoader.construct(CursedFateVoiceMod.class);
        ModLoader.subscribe(ChantClient.KeyRegistration.class, ChantClient.KeyHandler.class,
                ChantImpactPost.class, ChantImpactPost.ReloadRegistration.class, AbilityKeyMappings.class);
        ModLoader.loadConfigs();
        ModLoader.MOD_BUS.post(new RegisterKeyMappingsEvent(client.f_91066_::addKeyMapping));
        ModLoader.MOD_BUS.post(new RegisterClientReloadListenersEvent(client.reloadListeners::add));
        client.reloadResources();

        GameProfile owner = new GameProfile(UUID.nameUUIDFromBytes("Dev".getBytes(StandardCharsets.UTF_8)), "Dev");
        server = new MinecraftServer(owner);
        ServerLifecycleHooks.setCurrentServer(server);
        ServerLevel level = server.overworld();
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) level.setBlock(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_());
        }
        voice.clientSpeaker = (kind, channel, pcm) -> say("[voice] client plays " + kind + " audio, " + pcm.length + " samples");
        NetworkRegistry.onClientHandled = message -> say("[packet] " + message.getClass().getSimpleName());
        NetworkRegistry.localClient = owner.getId();
        say("[boot] voice plugins: " + voice.loadPlugins(CursedFateVoicePlugin.class));
        voice.startServer(server);

        player = new ServerPlayer(server, level, owner);
        player.m_6034_(0.5, 64, 0.5);
        server.placeNewPlayer(player);
        Level clientLevel = new Level(true, Level.OVERWORLD, level.m_6042_(), level.m_9598_(), level.m_7465_());
        clientLevel.showBlocksOf(level);
        client.f_91073_ = clientLevel;
        client.f_91074_ = new LocalPlayer(clientLevel, owner);
        client.f_91074_.m_20234_(player.m_19879_()); // the login packet gives the client player the server entity id
        client.f_91074_.m_6034_(0.5, 64, 0.5);
        clientLevel.m_7967_(client.f_91074_);
        voice.startClient(owner.getId());
        say("[boot] " + owner.getName() + " joined the world");
        tick(1);
    }

    private static String modVersion() throws Exception {
        try (InputStream toml = GameExample.class.getResourceAsStream("/META-INF/mods.toml")) {
            for (String line : new String(toml.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.strip().startsWith("version")) return line.split("\"")[1];
            }
        }
        return "0";
    }

    // Waits for the voice server's model load (it runs on the plugin's own thread).
    public List<String> awaitModel(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!CursedFateVoicePlugin.modelReady() && System.currentTimeMillis() < end) Thread.sleep(100);
        say("[voice] modelReady=" + CursedFateVoicePlugin.modelReady());
        return drain();
    }

    // One typed line; returns what the player would see.
    public List<String> run(String line) throws Exception {
        BlockPos was = player.m_20183_();
        act(player, line);
        BlockPos now = player.m_20183_();
        if (!now.equals(was)) {
            say("[position] " + player.m_36316_().getName() + " " + now.m_123341_() + " " + now.m_123342_() + " " + now.m_123343_());
        }
        return drain();
    }

    // A line done by Dev, or by another player through "as <name> <line>" (say, voice, set, give or a command).
    private void act(ServerPlayer actor, String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "say" -> chat(actor, line.substring(3).strip());
            case "voice" -> speak(actor, readWav(new File(line.substring(5).strip())));
            case "key" -> key(words[1]);
            case "click" -> click(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            case "screen" -> screen(words, line);
            case "spawn" -> spawn(words);
            case "give" -> give(actor, words[1], words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "setblock" -> setBlock(words);
            case "set" -> setVariable(actor, words[1], words[2]);
            case "config" -> setConfig(words[1], line.substring(line.indexOf(words[1]) + words[1].length()).strip());
            case "as" -> {
                ServerPlayer other = server.m_6846_().m_11314_().stream()
                        .filter(p -> p.m_36316_().getName().equalsIgnoreCase(words[1])).findFirst().orElse(null);
                if (other == null) say("No player " + words[1]);
                else act(other, line.substring(2).strip().substring(words[1].length()).strip());
            }
            case "respawn" -> swapIn(server.respawn(player), "respawned");
            case "relog" -> relog();
            default -> {
                if (line.startsWith("/")) {
                    server.m_129892_().m_230957_(new CommandSourceStack(server, actor.m_284548_(), actor), line);
                    settle();
                } else {
                    say("Unknown line. Use /<command>, say, tick [n], voice <wav>, key <mapping or letter>, click <x> <y>, "
                            + "screen set <n> <text>, screen click <label>, spawn <id> <x> <y> <z> [<dx> <dy> <dz> [<shooter id>]], "
                            + "give <item> [count], setblock <x> <y> <z> <block>, set <variable> <value>, "
                            + "config <path> <value>, as <player> <line>, respawn, relog, quit");
                }
            }
        }
    }

    // A chat message goes to everyone unless a handler cancels it.
    private void chat(ServerPlayer player, String text) {
        if (!MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, text))) {
            Component line = Component.m_237113_("<" + player.m_36316_().getName() + "> " + text);
            server.m_6846_().m_11314_().forEach(p -> p.m_213846_(line));
        }
        settle();
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // In the real integrated game the server ticks on its own thread. Here one loop runs a
            // server tick and then the client's tick in strict order, so the client always sees
            // that tick's server result at once.
            server.tickServer();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            client.runPending();
            LocalPlayer local = client.f_91074_;
            takeServerMoves(local);
            local.f_108618_ = new Input(); // the keyboard's movement input: the example holds no movement key
            MinecraftForge.EVENT_BUS.post(new MovementInputUpdateEvent(local, local.f_108618_));
            walk(local);
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            GuiGraphics gui = new GuiGraphics(client);
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, 0));
            if (!gui.drawnText.equals(seenHud)) {
                seenHud = gui.drawnText;
                if (client.f_91080_ == null && !seenHud.isEmpty()) say("[hud] " + String.join(" | ", seenHud));
            }
            observe();
        }
    }

    // The position and motion packets: the client player takes what the server did to the player since the last
    // movement packet (a respawn or relog, a teleport or turn, a push).
    private void takeServerMoves(LocalPlayer local) {
        if (player != sentPlayer || !player.m_20182_().equals(sentPosition)
                || player.m_146908_() != sentYaw || player.m_146909_() != sentPitch) {
            local.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            local.m_146922_(player.m_146908_());
            local.m_146926_(player.m_146909_());
        }
        if (player != sentPlayer || !player.m_20184_().equals(sentMotion)) local.m_20256_(player.m_20184_());
    }

    // What Minecraft's client does with the input: on the ground, forward and left (turned by the yaw) push the
    // player at about walking speed, sprinting a little faster, and jump sets it off; the entity's physics moves it.
    // Then the movement packet gives the server player that position and rotation.
    private void walk(LocalPlayer local) {
        Input input = local.f_108618_;
        // Input moves the player only while it is on the ground. Vanilla Minecraft also lets
        // movement input steer in the air, though more weakly. The 0.42 jump speed is the vanilla
        // value.
        if (local.m_20096_()) {
            double yaw = Math.toRadians(local.m_146908_()), speed = local.m_20142_() ? 0.112 : 0.086;
            double forward = input.f_108567_ * speed, left = input.f_108566_ * speed;
            Vec3 v = local.m_20184_();
            local.m_20334_(v.f_82479_ - Math.sin(yaw) * forward + Math.cos(yaw) * left, input.f_108572_ ? 0.42 : v.f_82480_,
                    v.f_82481_ + Math.cos(yaw) * forward + Math.sin(yaw) * left);
        }
        local.travel();
        player.m_6034_(local.m_20185_(), local.m_20186_(), local.m_20189_());
        player.m_146922_(local.m_146908_());
        player.m_146926_(local.m_146909_());
        player.m_20256_(local.m_20184_());
        sentPlayer = player;
        sentPosition = player.m_20182_();
        sentMotion = player.m_20184_();
        sentYaw = player.m_146908_();
        sentPitch = player.m_146909_();
    }

    // Runs the work that packets queued on either side, without advancing the game clock.
    private void settle() {
        for (int round = 0; round < 4 && server.runPending() + client.runPending() > 0; round++) { }
        observe();
    }

    // Speaks into the microphone on the voice chat mod's own thread while the game keeps ticking.
    private void speak(ServerPlayer player, short[] pcm48k) throws InterruptedException {
        short[] withSilence = Arrays.copyOf(pcm48k, pcm48k.length + 48_000);
        int[] sent = new int[1];
        Thread speaker = new Thread(() -> sent[0] = voice.speak(player, withSilence, false), "voice-chat-mic");
        speaker.start();
        while (speaker.isAlive()) {
            tick(1);
            speaker.join(50);
        }
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(50)) tick(1);
        say("[voice] sent " + sent[0] + " packets");
    }

    // 16-bit PCM WAV, mixed to mono and resampled to 48 kHz.
    static short[] readWav(File file) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
            AudioFormat format = in.getFormat();
            if (format.getSampleSizeInBits() != 16) throw new IllegalArgumentException("Only 16-bit PCM WAV files");
            byte[] bytes = in.readAllBytes();
            int channels = format.getChannels(), frames = bytes.length / (2 * channels);
            boolean big = format.isBigEndian();
            double[] mono = new double[frames];
            for (int f = 0; f < frames; f++) {
                for (int c = 0; c < channels; c++) {
                    int i = 2 * (f * channels + c);
                    mono[f] += (short) (big ? (bytes[i] << 8) | (bytes[i + 1] & 0xff) : (bytes[i + 1] << 8) | (bytes[i] & 0xff));
                }
                mono[f] /= channels;
            }
            double step = format.getSampleRate() / 48_000.0;
            short[] pcm = new short[(int) (frames / step)];
            for (int i = 0; i < pcm.length; i++) {
                double at = i * step;
                int j = (int) at;
                double next = j + 1 < frames ? mono[j + 1] : mono[j];
                pcm[i] = (short) Math.round(mono[j] + (next - mono[j]) * (at - j));
            }
            return pcm;
        }
    }

    // Presses a key mapping for a tick and releases it; a letter with no mapping of that name is a plain key press.
    private void key(String name) {
        KeyMapping mapping = Arrays.stream(client.f_91066_.f_92059_)
                .filter(k -> k.m_90860_().equals(name) || k.m_90860_().endsWith("." + name)).findFirst().orElse(null);
        if (mapping != null) {
            mapping.click();
            mapping.m_7249_(true);
            tick(1);
            mapping.m_7249_(false);
        } else if (name.length() == 1 && Character.isLetter(name.charAt(0))) {
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key(Character.toUpperCase(name.charAt(0)), InputConstants.PRESS));
            tick(1);
        } else {
            say("No key mapping " + name);
            return;
        }
        settle();
    }

    // A left click at a point of the window (in pixels); an open screen gets it in its own scaled units.
    private void click(double x, double y) {
        client.f_91067_.setPos(x, y);
        if (!MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(InputConstants.MOUSE_BUTTON_LEFT, InputConstants.PRESS))
                && client.f_91080_ != null) {
            double scale = client.m_91268_().m_85449_();
            client.f_91080_.m_6375_(x / scale, y / scale, InputConstants.MOUSE_BUTTON_LEFT);
        }
        tick(1);
        settle();
    }

    // screen set <n> <text> fills the n-th edit box (from 1); screen click <label> clicks a button by its label.
    private void screen(String[] words, String line) {
        Screen screen = client.f_91080_;
        if (screen == null || words.length < 3) {
            say("No screen open");
            return;
        }
        if (words[1].equals("set")) {
            List<EditBox> boxes = screen.widgets().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
            int index = Integer.parseInt(words[2]) - 1;
            String rest = line.substring(line.indexOf(words[2], line.indexOf("set") + 3) + words[2].length());
            boxes.get(index).m_94144_(rest.strip());
        } else {
            String label = line.substring(line.indexOf("click") + 5).strip();
            AbstractWidget widget = screen.widgets().stream()
                    .filter(w -> w.m_6035_().getString().equalsIgnoreCase(label)).findFirst().orElse(null);
            if (widget == null) {
                say("No widget labelled " + label);
                return;
            }
            screen.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0);
        }
        settle();
        tick(1);
    }

    // spawn <id> <x> <y> <z> [<dx> <dy> <dz> [<shooter id>]]: the motion and the shooter are for projectiles.
    private void spawn(String[] words) {
        ResourceLocation type = new ResourceLocation(words[1]);
        double x = Double.parseDouble(words[2]), y = Double.parseDouble(words[3]), z = Double.parseDouble(words[4]);
        Entity entity;
        if (type.equals(new ResourceLocation("minecraft", "player"))) {
            String name = "Player" + (server.m_6846_().m_11314_().size() + 1);
            ServerPlayer other = new ServerPlayer(server, player.m_284548_(),
                    new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
            other.m_6034_(x, y, z);
            server.placeNewPlayer(other);
            // The add-player packet: the local client gets its own copy of the new player, under the server's id.
            RemotePlayer seen = new RemotePlayer(client.f_91073_, other.m_36316_());
            seen.m_20234_(other.m_19879_());
            seen.m_6034_(x, y, z);
            client.f_91073_.m_7967_(seen);
            entity = other;
        } else {
            EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(type);
            entity = entityType.m_20615_(player.m_9236_());
            entity.m_6034_(x, y, z);
            if (words.length > 7) {
                entity.m_20256_(new Vec3(Double.parseDouble(words[5]), Double.parseDouble(words[6]), Double.parseDouble(words[7])));
            }
            if (words.length > 8 && entity instanceof Projectile projectile) {
                int shooter = Integer.parseInt(words[8]);
                projectile.m_5602_(player.m_9236_().allEntities().stream().filter(e -> e.m_19879_() == shooter).findFirst().orElse(null));
            }
            player.m_9236_().m_7967_(entity);
        }
        say("[spawn] " + type + " id=" + entity.m_19879_() + " at " + x + " " + y + " " + z);
        settle();
    }

    // Puts a stack of a registered item into the player's first empty inventory slot.
    private void give(ServerPlayer target, String id, int count) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        int slot = target.m_150109_().m_36062_();
        if (item == null || slot < 0) {
            say("No item " + id + " or no room");
            return;
        }
        target.m_150109_().m_6836_(slot, new ItemStack(item, count));
        say("[give] " + count + " " + id + " to " + target.m_36316_().getName() + " (slot " + slot + ")");
    }

    // setblock <x> <y> <z> <block>[<property>=<value>,...]: any block that Blocks holds, by its id, with number or
    // true/false properties, e.g. minecraft:wheat[age=7].
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setBlock(String[] words) throws Exception {
        BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        String[] parts = words[4].split("[\\[\\]]");
        ResourceLocation id = new ResourceLocation(parts[0]);
        for (Field field : Blocks.class.getFields()) {
            if (field.get(null) instanceof Block block && block.id().equals(id)) {
                BlockState state = block.m_49966_();
                for (String pair : parts.length > 1 ? parts[1].split(",") : new String[0]) {
                    String[] kv = pair.split("=");
                    for (Field f : block.getClass().getFields()) {
                        if (f.get(null) instanceof Property p && p.name().equals(kv[0])) {
                            state = state.setValue(p, kv[1].matches("\\d+") ? (Object) Integer.parseInt(kv[1]) : (Object) Boolean.parseBoolean(kv[1]));
                        }
                    }
                }
                player.m_9236_().setBlock(pos, state);
                say("[block] " + state + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
                return;
            }
        }
        say("No block " + id);
    }

    // Leaving the world and joining again: the server saves the player and loads it into a new player object.
    private void relog() {
        ServerPlayer old = player;
        server.removePlayer(old);
        ServerPlayer back = new ServerPlayer(server, old.m_284548_(), old.m_36316_());
        back.m_6034_(old.m_20185_(), old.m_20186_(), old.m_20189_());
        server.placeNewPlayer(back);
        swapIn(back, "joined the world again");
    }

    // The client's player follows the server's new player object and its entity id.
    private void swapIn(ServerPlayer next, String what) {
        player = next;
        seenMessages = 0;
        client.f_91074_.m_20234_(next.m_19879_());
        say("[player] " + next.m_36316_().getName() + " " + what + ", id=" + next.m_19879_());
        tick(1);
    }

    // Sets one public field of the player's cursedfate variables, by its type.
    private static void setVariable(ServerPlayer target, String name, String value) throws Exception {
        CursedfateModVariables.PlayerVariables variables = CursedfateModVariables.of(target);
        Field field = CursedfateModVariables.PlayerVariables.class.getField(name);
        Class<?> type = field.getType();
        field.set(variables, type == double.class ? (Object) Double.parseDouble(value)
                : type == boolean.class ? (Object) Boolean.parseBoolean(value) : value);
    }

    // Sets a loaded config value by its dotted path, e.g. "config voice.chantBlacklist [a, b]" or "config stage3BonusPercent 50".
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void setConfig(String path, String value) {
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            for (ForgeConfigSpec.ConfigValue<?> entry : config.getSpec().getValues()) {
                String full = String.join(".", entry.getPath());
                if (!full.equals(path) && !full.endsWith("." + path)) continue;
                Object old = entry.getDefault();
                Object parsed = old instanceof Boolean ? (Object) Boolean.parseBoolean(value)
                        : old instanceof Integer ? (Object) Integer.parseInt(value)
                        : old instanceof Double ? (Object) Double.parseDouble(value)
                        : old instanceof List ? (Object) (value.isBlank() ? List.of() : Arrays.asList(value.split("\\s*,\\s*")))
                        : value;
                ((ForgeConfigSpec.ConfigValue) entry).set(parsed);
                say("[config] " + full + " = " + parsed);
                return;
            }
        }
        say("No config value " + path);
    }

    // Collects what changed for the player: new system/chat messages and the screen shown.
    private void observe() {
        List<Component> received = player.received;
        while (seenMessages < received.size()) say("[chat] " + received.get(seenMessages++).getString());
        if (!player.m_6084_() && reportedDead != player) {
            reportedDead = player;
            say("[death] " + player.m_36316_().getName() + " died; type respawn");
        }
        Screen screen = client.f_91080_;
        if (screen != seenScreen) {
            seenScreen = screen;
            if (screen == null) {
                say("[screen] closed");
            } else {
                StringBuilder widgets = new StringBuilder();
                for (AbstractWidget w : screen.widgets()) {
                    widgets.append(" [").append(w instanceof EditBox box ? "edit:" + box.m_94155_() : w.m_6035_().getString()).append(']');
                }
                say("[screen] " + screen.getClass().getSimpleName() + widgets);
            }
        }
        // The open screen is drawn over the HUD; its text is printed where it differs from the last frame.
        GuiGraphics gui = new GuiGraphics(client);
        if (screen != null) screen.m_88315_(gui, 0, 0, 0);
        List<String> newText = gui.drawnText.stream().filter(t -> !seenScreenText.contains(t)).toList();
        seenScreenText = gui.drawnText;
        if (!newText.isEmpty()) say("[screen text] " + String.join(" | ", newText));
    }

    private synchronized void say(String line) {
        out.add(line);
    }

    public synchronized List<String> drain() {
        observe();
        List<String> lines = new ArrayList<>(out);
        out.clear();
        return lines;
    }

    private void print(List<String> lines) {
        lines.forEach(System.out::println);
        System.out.flush();
    }
}
