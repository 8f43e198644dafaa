/*
 * Delivers a notification as a plain-text UTF-8 email by piping a complete message, headers
 * included, into the configured sendmail program. A non-zero exit or a run past the timeout raises
 * an IOException that the dispatcher logs.
 */
package com.valrira.notify.notifier;

import com.valrira.config.NotifyConfig;
import com.valrira.notify.FormattedNotification;
import com.valrira.notify.NotificationEvent;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.minecraft.server.MinecraftServer;

public final class PostfixNotifier implements Notifier {
    private final NotifyConfig.Postfix config;

    public PostfixNotifier(NotifyConfig.Postfix config) {
        this.config = config;
    }

    @Override
    public String name() {
        return "postfix";
    }

    @Override
    public boolean isReady() {
        return config.enabled && !config.to.isEmpty();
    }

    @Override
    public void send(MinecraftServer server, NotificationEvent event, FormattedNotification notification)
            throws Exception {
        String message = message(event, notification);

        // -t makes sendmail take recipients from the To header, and -oi keeps a line holding only
        // a dot from ending the input early.
        Process process = new ProcessBuilder(config.sendmailPath, "-t", "-oi")
                .start();

        // Closing the writer closes the process's stdin, which marks the end of the message; the
        // wait below relies on this.
        try (Writer writer = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(message);
        }

        // On timeout the process is forcibly destroyed before throwing, so it is not left running.
        if (!process.waitFor(config.timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("sendmail timed out after " + config.timeoutSeconds + " seconds");
        }

        if (process.exitValue() != 0) {
            // stderr is read only after the process has exited, and its text goes into the
            // exception.
            String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            throw new IOException("sendmail exited " + process.exitValue() + ": " + HttpSupport.truncate(stderr, 300));
        }
    }

    private String message(NotificationEvent event, FormattedNotification notification) {
        String to = config.to.stream()
                .map(PostfixNotifier::headerValue)
                .collect(Collectors.joining(", "));

        // The Date header uses the JVM default zone, not the configured timezone used in the body.
        String date = DateTimeFormatter.RFC_1123_DATE_TIME
                .format(ZonedDateTime.ofInstant(event.timestamp(), ZoneId.systemDefault()));

        return "From: " + headerValue(config.from) + "\n"
                + "To: " + to + "\n"
                + "Subject: " + encodedHeader(notification.subject()) + "\n"
                + "Date: " + date + "\n"
                + "MIME-Version: 1.0\n"
                + "Content-Type: text/plain; charset=UTF-8\n"
                + "Content-Transfer-Encoding: 8bit\n"
                + "\n"
                + notification.body()
                + "\n";
    }

    /**
     * RFC 2047 B-encoding lets a subject with non-ASCII text travel as a header; "Hi" becomes
     * =?UTF-8?B?SGk=?=.
     */
    private static String encodedHeader(String value) {
        return "=?UTF-8?B?"
                + Base64.getEncoder().encodeToString(headerValue(value).getBytes(StandardCharsets.UTF_8))
                + "?=";
    }

    /**
     * Replacing CR and LF keeps each value on one header line, so a value like "a", newline, "Bcc:
     * b" cannot add a header.
     */
    private static String headerValue(String value) {
        return (value == null ? "" : value)
                .replace('\r', ' ')
                .replace('\n', ' ')
                .trim();
    }
}
