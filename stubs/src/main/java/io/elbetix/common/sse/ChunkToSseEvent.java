package io.elbetix.common.sse;

import io.elbetix.gateway.api.buffer.Buffer;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableTransformer;
import io.reactivex.rxjava3.core.Maybe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the gateway's SSE helper: parses a Server-Sent Events stream whose events may span
 * chunks, passes each event through a function, and writes the events back as SSE.
 */
public final class ChunkToSseEvent {

    private ChunkToSseEvent() {
    }

    /** An event that the function leaves empty is dropped from the stream. */
    public static FlowableTransformer<Buffer, Buffer> onServerEvent(Function<Maybe<ServerEvent>, Maybe<ServerEvent>> onEvent) {
        return chunks -> Flowable.defer(() -> {
            StringBuilder pending = new StringBuilder();
            return chunks
                .concatMapIterable(chunk -> completeEvents(pending.append(chunk.toString(StandardCharsets.UTF_8))))
                // An event the stream ends in without a blank line is still passed on.
                .concatWith(Flowable.defer(() -> pending.isEmpty() ? Flowable.empty() : Flowable.just(pending.toString())))
                .filter(text -> !text.isBlank())
                .concatMapMaybe(text -> onEvent.apply(Maybe.just(parse(text))))
                .map(event -> Buffer.buffer(event.toFrame()));
        });
    }

    /** Takes out of {@code pending} the texts of the events that a blank line has ended. */
    private static List<String> completeEvents(StringBuilder pending) {
        String text = pending.toString().replace("\r\n", "\n");
        List<String> events = new ArrayList<>();
        int start = 0;
        for (int end = text.indexOf("\n\n"); end >= 0; end = text.indexOf("\n\n", start)) {
            events.add(text.substring(start, end));
            start = end + 2;
        }
        pending.setLength(0);
        pending.append(text, start, text.length());
        return events;
    }

    private static ServerEvent parse(String text) {
        String event = null;
        String id = null;
        List<String> data = new ArrayList<>();
        for (String line : text.split("\n")) {
            // A line starting with a colon is a comment.
            if (line.startsWith(":")) {
                continue;
            }
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            value = value.startsWith(" ") ? value.substring(1) : value;
            switch (field) {
                case "event" -> event = value;
                case "data" -> data.add(value);
                case "id" -> id = value;
                default -> {
                }
            }
        }
        return new ServerEvent(event, data.isEmpty() ? null : String.join("\n", data), id);
    }
}
