package io.norveto.sdk.persisting.eventsourcing;

/**
 * What happens to an update after an {@link InterceptApply} method has replaced it.
 */
public enum InterceptedInput {
    /**
     * Only the replacement is applied and published.
     */
    DISCARD,
    /**
     * The intercepted update is also published as an event.
     */
    PUBLISH
}
