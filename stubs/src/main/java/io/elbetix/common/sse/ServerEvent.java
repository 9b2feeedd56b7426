package io.elbetix.common.sse;

/**
 * Stand-in for one Server-Sent Event: its type, its data (lines joined by a line feed) and its id,
 * each null when the event has none.
 */
public record ServerEvent(String event, String data, String id) {

    public ServerEvent withData(String data) {
        return new ServerEvent(event, data, id);
    }

    /** The event as an SSE frame, ended by a blank line. */
    String toFrame() {
        StringBuilder frame = new StringBuilder();
        if (event != null) {
            frame.append("event: ").append(event).append('\n');
        }
        if (id != null) {
            frame.append("id: ").append(id).append('\n');
        }
        if (data != null) {
            data.lines().forEach(line -> frame.append("data: ").append(line).append('\n'));
        }
        return frame.append('\n').toString();
    }
}
