package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.common.api.Metadata;

/**
 * A {@link UserProvider} that keeps the user itself in the metadata; subclasses look users up.
 */
public abstract class AbstractUserProvider implements UserProvider {
    private static final String metadataKey = "$user";

    private final Class<? extends User> userClass;

    protected AbstractUserProvider(Class<? extends User> userClass) {
        this.userClass = userClass;
    }

    /**
     * Returns the user of the message being handled on this thread.
     */
    @Override
    public User getActiveUser() {
        return User.getCurrent();
    }

    @Override
    public boolean containsUser(Metadata metadata) {
        return metadata.containsKey(metadataKey);
    }

    @Override
    public Metadata addToMetadata(Metadata metadata, User user) {
        return metadata.with(metadataKey, user);
    }

    @Override
    public User fromMetadata(Metadata metadata) {
        return userClass.cast(metadata.get(metadataKey));
    }
}
