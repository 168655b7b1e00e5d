/*
 * Wraps another UserProvider and changes only how the active user is resolved when the delegate
 * has none.
 */
package io.norveto.sdk.test;

import io.norveto.sdk.common.serialization.DeserializingMessage;
import io.norveto.sdk.tracking.handling.authentication.DelegatingUserProvider;
import io.norveto.sdk.tracking.handling.authentication.User;
import io.norveto.sdk.tracking.handling.authentication.UserProvider;

/**
 * A {@link UserProvider} decorator for test fixtures.
 * <p>
 * It resolves the active user from the delegate on every access. If that is {@code null}, it falls back to the
 * delegate's system user, unless a message is currently being handled whose metadata contains user information; in
 * that case it stays {@code null}, emulating "no user".
 * <p>
 * Every other method delegates unchanged.
 */
public class TestUserProvider extends DelegatingUserProvider {

    public TestUserProvider(UserProvider delegate) {
        super(delegate);
    }

    @Override
    public User getActiveUser() {
        User active = delegate.getActiveUser();
        if (active != null) {
            return active;
        }
        DeserializingMessage current = DeserializingMessage.getCurrent();
        // For example, a command sent by a null user still carries user metadata, so the result
        // stays null.
        if (current != null && delegate.containsUser(current.getMetadata())) {
            return null; // the message carries user info but no user was resolved
        }
        // With no current message, or one without user metadata, the system user is used, which is
        // why plain whenCommand sees "system".
        return delegate.getSystemUser();
    }
}
