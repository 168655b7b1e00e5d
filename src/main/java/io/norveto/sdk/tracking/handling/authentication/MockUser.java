package io.norveto.sdk.tracking.handling.authentication;

import java.util.List;

/**
 * A user for tests that has the given roles.
 */
public record MockUser(List<String> roles) implements User {

    public MockUser(String... roles) {
        this(List.of(roles));
    }

    @Override
    public boolean hasRole(String role) {
        return roles.contains(role);
    }
}
