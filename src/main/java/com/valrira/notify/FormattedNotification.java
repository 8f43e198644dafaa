/*
 * Immutable carrier for one event rendered as subject, full body and one-line message.
 */
package com.valrira.notify;

public record FormattedNotification(String subject, String body, String compactMessage) {
}
