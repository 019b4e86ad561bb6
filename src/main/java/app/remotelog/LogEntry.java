/*
 * Immutable record for one remote log line: timestamp, level, tag, message, an optional stacktrace
 * and a version string fixed at construction. Equality, hashing and the text form all cover these
 * six fields.
 */
package app.remotelog;

import kotlin.jvm.internal.Intrinsics;

public final class LogEntry {
    private final String timestamp;
    private final String level;
    private final String tag;
    private final String message;
    private final String stacktrace;
    /**
     * Not a constructor argument: every instance gets the same constant, so entries built from
     * equal arguments are equal.
     */
    private final String version;

    public LogEntry(String timestamp, String level, String tag, String message, String stacktrace) {
        // Only tag and message are null-checked; timestamp, level and stacktrace are stored as
        // given.
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(message, "message");
        this.timestamp = timestamp;
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.stacktrace = stacktrace;
        this.version = "1.3.24";
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LogEntry)) {
            return false;
        }
        LogEntry logEntry = (LogEntry) other;
        // Intrinsics.areEqual treats two nulls as equal, so entries with no stacktrace can still
        // compare equal.
        if (!Intrinsics.areEqual(this.timestamp, logEntry.timestamp)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.level, logEntry.level)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tag, logEntry.tag)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, logEntry.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.stacktrace, logEntry.stacktrace)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.version, logEntry.version)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds fields in declaration order with multiplier 31: for field hashes h1 to h6 the
        // result is ((((h1*31+h2)*31+h3)*31+h4)*31+h5)*31+h6, with int overflow wrapping.
        int result = this.timestamp.hashCode() * 31;
        result = (result + this.level.hashCode()) * 31;
        result = (result + this.tag.hashCode()) * 31;
        result = (result + this.message.hashCode()) * 31;
        int stacktraceHash;
        // A null stacktrace contributes 0, in line with equals treating two null stacktraces as
        // equal.
        if (this.stacktrace == null) {
            stacktraceHash = 0;
        } else {
            stacktraceHash = this.stacktrace.hashCode();
        }
        result = (result + stacktraceHash) * 31;
        return this.version.hashCode() + result;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The text form begins with "Entry(" rather than the class name and lists fields in
        // declaration order; null fields print as "null".
        stringBuilder.append("Entry(timestamp=");
        stringBuilder.append(this.timestamp);
        stringBuilder.append(", level=");
        stringBuilder.append(this.level);
        stringBuilder.append(", tag=");
        stringBuilder.append(this.tag);
        stringBuilder.append(", message=");
        stringBuilder.append(this.message);
        stringBuilder.append(", stacktrace=");
        stringBuilder.append(this.stacktrace);
        stringBuilder.append(", version=");
        stringBuilder.append(this.version);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}
