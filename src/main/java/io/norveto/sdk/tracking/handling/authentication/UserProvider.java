package io.norveto.sdk.tracking.handling.authentication;

import io.norveto.common.api.Metadata;

/**
 * Resolves users and writes them into message metadata.
 */
public interface UserProvider {

    /**
     * Returns the user that sends a message now, when no user is given.
     */
    User getActiveUser();

    /**
     * Tells whether the metadata holds user information, which may be "no user".
     */
    boolean containsUser(Metadata metadata);

    User getSystemUser();

    User getUserById(Object userId);

    /**
     * Returns the metadata with the user, which may be {@code null}, added.
     */
    Metadata addToMetadata(Metadata metadata, User user);

    /**
     * Returns the user held in the metadata, or {@code null}.
     */
    User fromMetadata(Metadata metadata);
}
