package com.zalsavan.observability.events;

/**
 * Severity of a published event, from least to most severe; policies compare the ordinals.
 */
public enum EventLevel {
    DEBUG,
    INFO,
    WARN,
    ERROR,
    CRITICAL
}
