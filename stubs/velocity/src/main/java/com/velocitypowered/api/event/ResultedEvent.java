// Stand-in for Velocity's ResultedEvent: the allowed/denied result of an event.
package com.velocitypowered.api.event;

import java.util.Optional;

import net.kyori.adventure.text.Component;

public interface ResultedEvent {

    final class ComponentResult {
        private final Component reason;

        private ComponentResult(Component reason) {
            this.reason = reason;
        }

        public static ComponentResult allowed() {
            return new ComponentResult(null);
        }

        /**
         * Given null, this gives an allowed result, while Velocity rejects a null reason.
         */
        public static ComponentResult denied(Component reason) {
            return new ComponentResult(reason);
        }

        public boolean isAllowed() {
            return reason == null;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
