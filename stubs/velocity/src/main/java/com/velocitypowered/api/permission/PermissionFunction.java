// Stand-in for Velocity's PermissionFunction: answers permission checks for one subject.
package com.velocitypowered.api.permission;

@FunctionalInterface
public interface PermissionFunction {
    Tristate getPermissionValue(String permission);
}
