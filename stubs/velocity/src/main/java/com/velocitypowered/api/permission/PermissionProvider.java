// Stand-in for Velocity's PermissionProvider: makes the permission function of a subject.
package com.velocitypowered.api.permission;

@FunctionalInterface
public interface PermissionProvider {
    PermissionFunction createFunction(PermissionSubject subject);
}
