// Stand-in for Velocity's CommandSource: a player or the console.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.text.Component;

public interface CommandSource extends PermissionSubject {
    void sendMessage(Component message);
}
