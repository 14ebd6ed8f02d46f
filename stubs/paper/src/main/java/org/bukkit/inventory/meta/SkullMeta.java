// Stand-in: the meta of a player head: whose head it is.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public void setPlayerProfile(PlayerProfile p) { profile = p; }
}
