// Stand-in for Mojang brigadier (a host library no registry serves here): written from this mod's calls.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, s -> true);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        CommandNode<S> last = parse(root, reader, source, arguments, error);
        if (last == null) {
            if (error[0] != null) throw error[0];
            throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
        }
        // Runs only the one matched command, with a new context; unlike brigadier, it follows no
        // redirects or forks.
        return last.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    // Depth-first over the children that the source may use; returns the node whose command
    // consumes the whole input, or null. The deepest argument error is kept for the report.
    private CommandNode<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            CommandSyntaxException[] error) {
        if (!reader.canRead()) return node.getCommand() != null ? node : null;
        if (node != root) {
            if (reader.peek() != ' ') return null;
            reader.skip();
        }
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Object value = null;
            if (child.isLiteral()) {
                // Children are tried in registration order and the first complete path wins, while
                // brigadier tries only the matching literal when one exists.
                if (!reader.readUnquotedString().equals(child.getName())) continue;
            } else {
                try {
                    value = child.getType().parse(reader);
                } catch (CommandSyntaxException e) {
                    if (error[0] == null || e.getCursor() >= error[0].getCursor()) error[0] = e;
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    error[0] = new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
                    continue;
                }
                arguments.put(child.getName(), value);
            }
            CommandNode<S> found = parse(child, reader, source, arguments, error);
            if (found != null) return found;
            if (value != null) arguments.remove(child.getName());
        }
        reader.setCursor(start);
        return null;
    }
}
