// Stand-in for Velocity's PermissionsSetupEvent: listeners may replace the subject's permission provider.
package com.velocitypowered.api.event.permission;

import com.velocitypowered.api.permission.PermissionProvider;
import com.velocitypowered.api.permission.PermissionSubject;

public final class PermissionsSetupEvent {
    private final PermissionSubject subject;
    private PermissionProvider provider;

    public PermissionsSetupEvent(PermissionSubject subject, PermissionProvider provider) {
        this.subject = subject;
        this.provider = provider;
    }

    public PermissionSubject getSubject() {
        return subject;
    }

    public PermissionProvider getProvider() {
        return provider;
    }

    public void setProvider(PermissionProvider provider) {
        // Velocity falls back to the default provider when given null, but this stub stores null.
        this.provider = provider;
    }
}
