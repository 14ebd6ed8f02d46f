// Stand-in: the server console; what it is sent is printed.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import link.systemlukas.arenanet.stub.paper.Text;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public boolean hasPermission(String node) { return true; }

    @Override
    public void sendMessage(Component message) { System.out.println(Text.plain(message)); }
}
