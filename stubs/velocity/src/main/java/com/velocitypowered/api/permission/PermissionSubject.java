// Stand-in for Velocity's PermissionSubject: anything with permissions.
package com.velocitypowered.api.permission;

public interface PermissionSubject {
    Tristate getPermissionValue(String permission);
}
