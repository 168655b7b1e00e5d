package io.norveto.sdk.configuration;

import io.norveto.sdk.tracking.handling.authentication.UserProvider;

/**
 * The settings of a {@link DefaultNorveto}; each change returns a new builder.
 */
public record NorvetoBuilder(UserProvider userProvider) {

    public NorvetoBuilder registerUserProvider(UserProvider userProvider) {
        return new NorvetoBuilder(userProvider);
    }
}
