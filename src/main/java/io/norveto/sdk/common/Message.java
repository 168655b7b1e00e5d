package io.norveto.sdk.common;

import io.norveto.common.api.Metadata;

/**
 * A payload with its metadata.
 */
public record Message(Object payload, Metadata metadata) {
}
