// Stand-in for Velocity's Tristate: a permission that is granted, denied or not set.
package com.velocitypowered.api.permission;

public enum Tristate {
    TRUE, FALSE, UNDEFINED
}
