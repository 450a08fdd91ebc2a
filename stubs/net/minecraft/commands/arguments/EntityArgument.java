// Stand-in for Minecraft 1.20.1 (a host program no registry serves): written from this mod's calls.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    // A parsed player name or @s / @p / @a selector, resolved against the command source.
    public record Selector(String text, boolean single, boolean playersOnly) {
        public List<Entity> find(CommandSourceStack source) {
            List<Entity> found = new ArrayList<>();
            Entity self = source.m_81373_();
            List<ServerPlayer> players = source.m_81377_().m_6846_().m_11314_();
            switch (text) {
                case "@s" -> {
                    if (self != null) found.add(self);
                }
                case "@a" -> found.addAll(players);
                // Measures from the source entity rather than Minecraft's source position; with no
                // entity all tie and the first player wins.
                case "@p" -> players.stream()
                        .min(Comparator.comparingDouble(p -> self == null ? 0 : p.m_20280_(self)))
                        .ifPresent(found::add);
                default -> {
                    for (ServerPlayer p : players) if (p.m_36316_().getName().equals(text)) found.add(p);
                }
            }
            if (playersOnly) found.removeIf(e -> !(e instanceof ServerPlayer));
            return found;
        }
    }

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entity() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument player() {
        return new EntityArgument(true, true);
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // Other @ selectors such as @e and @r are refused here, unlike Minecraft.
        if (text.isEmpty() || text.startsWith("@") && !(text.equals("@s") || text.equals("@p") || text.equals("@a"))) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new Selector(text, single, playersOnly);
    }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        // Checked only after resolving; Minecraft rejects @a for a single-entity argument at parse
        // time.
        if (found.size() > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        return found.get(0);
    }
}
