package io.norveto.sdk.scheduling;

import java.time.Instant;

/**
 * A payload that is due at the deadline, under an id that a later schedule of the same id replaces.
 */
public record Schedule(Object payload, String scheduleId, Instant deadline) {
}
