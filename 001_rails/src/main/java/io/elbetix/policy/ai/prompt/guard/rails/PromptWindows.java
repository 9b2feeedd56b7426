package io.elbetix.policy.ai.prompt.guard.rails;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Splits a prompt into the windows the classification models can score:
 * fixed-size, overlapping slices of the text.
 */
final class PromptWindows {

    /**
     * Size of each classification window, in Unicode code points.
     */
    static final int WINDOW_SIZE = 500;
    /**
     * Minimum number of code points shared between neighbouring windows.
     */
    static final int WINDOW_OVERLAP = 50;

    private PromptWindows() {
    }

    /**
     * Fixed-size, overlapping windows covering the whole prompt: shorter prompts
     * come back whole, longer ones are split into {@code WINDOW_SIZE}-code-point slices
     * (so surrogate pairs are never split) that spread evenly from the first to the
     * last character and share at least {@code WINDOW_OVERLAP} code points with their
     * neighbour.
     */
    static Stream<String> of(final String text) {
        // This counts code points, not chars, to match the unit of WINDOW_SIZE.
        if (text.codePointCount(0, text.length()) <= WINDOW_SIZE) {
            return Stream.of(text);
        }
        final int[] codePoints = text.codePoints().toArray();
        final int length = codePoints.length;
        // For example, 1000 code points give ceilDiv(950, 450) = 3 windows, starting at 0, 250 and
        // 500. Any prompt longer than one window gets at least 2, so windowCount - 1 is never
        // zero.
        final int windowCount = Math.ceilDiv(length - WINDOW_OVERLAP, WINDOW_SIZE - WINDOW_OVERLAP);
        // This is a long so that i * lastStart cannot overflow int on long prompts.
        final long lastStart = length - WINDOW_SIZE;
        // Spread the window starts evenly from 0 to lastStart across windowCount windows.
        return IntStream
            .range(0, windowCount)
            .map(i -> Math.toIntExact(Math.ceilDiv(i * lastStart, windowCount - 1)))
            .mapToObj(start -> new String(codePoints, start, WINDOW_SIZE));
    }
}
