// Stand-in for Mojang's Brigadier: the context a command runs in.
package com.mojang.brigadier.context;

public record CommandContext<S>(S getSource) {
}
