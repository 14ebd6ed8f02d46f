// Stand-in: a player's game profile (id and name; no skin textures in the stand-in).
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID getId, String getName) {
}
