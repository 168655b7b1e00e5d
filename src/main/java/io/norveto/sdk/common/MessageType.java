package io.norveto.sdk.common;

/**
 * The kinds of message that are published and handled.
 */
public enum MessageType {
    COMMAND, QUERY, EVENT, SCHEDULE, CUSTOM, WEBREQUEST
}
