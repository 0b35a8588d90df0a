// Stand-in for brigadier's Message: a text that a command error or a suggestion carries.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
