// Stand-in for Mojang's Brigadier: an unknown or incomplete command.
package com.mojang.brigadier.exceptions;

public final class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
