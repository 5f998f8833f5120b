/*
 * Publication stages of a master; the shown code sets NOT_SENT, SENT and RECEIVED.
 */
package com.cyranex.sldmaster.model;

public enum PublicationStatus {
    NOT_SENT,
    SENT,
    RECEIVED,
    ACKNOWLEDGED,
    PUBLISHED;
}
