/*
 * Forwards each of the six UserProvider calls unchanged to the wrapped provider, so a subclass
 * overrides only the calls it changes and inherits the rest.
 */
package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.common.api.Metadata;

/**
 * A {@link UserProvider} that hands every call to a delegate; subclasses change what they need.
 */
public class DelegatingUserProvider implements UserProvider {
    /**
     * Set once by the constructor and reached by every call, so a null delegate makes each call
     * throw NullPointerException.
     */
    protected final UserProvider delegate;

    public DelegatingUserProvider(UserProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public User getActiveUser() {
        return delegate.getActiveUser();
    }

    @Override
    public boolean containsUser(Metadata metadata) {
        return delegate.containsUser(metadata);
    }

    @Override
    public User getSystemUser() {
        return delegate.getSystemUser();
    }

    @Override
    public User getUserById(Object userId) {
        return delegate.getUserById(userId);
    }

    @Override
    public Metadata addToMetadata(Metadata metadata, User user) {
        // Both the metadata and the user, also a null user, go to the delegate as given.
        return delegate.addToMetadata(metadata, user);
    }

    @Override
    public User fromMetadata(Metadata metadata) {
        return delegate.fromMetadata(metadata);
    }
}
