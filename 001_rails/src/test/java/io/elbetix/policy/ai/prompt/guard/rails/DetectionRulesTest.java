/*
 * Checks DetectionRules and PromptWindows directly, without a gateway: which classifier labels
 * count as detected, and that the windows span a prompt from its start to its end with enough
 * overlap.
 */
package io.elbetix.policy.ai.prompt.guard.rails;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.elbetix.policy.ai.prompt.guard.rails.configuration.RequestPolicy;
import io.elbetix.resource.ai_model.api.result.ClassifierResults;
import io.elbetix.resource.ai_model.api.result.ClassifierResults.ClassifierResult;

import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The rules the policy's jobs rest on: what counts as detected, and how a prompt is windowed.
 */
class DetectionRulesTest {

    /**
     * One score sits exactly at 0.5 so that the strict comparison can be tested.
     */
    private static final ClassifierResults RESULTS = new ClassifierResults(List.of(
        new ClassifierResult("toxic", 0.5),
        new ClassifierResult("obscene", 0.6),
        new ClassifierResult("insult", 0.7)
    ));

    @Test
    void detectsScoresAboveTheThresholdAmongTheContentChecks() {
        // At threshold 0.5, toxic scores exactly 0.5 and is left out because a label must be above
        // the threshold; the empty check set admits the other labels.
        assertEquals(Set.of("obscene", "insult"), new DetectionRules(0.5, Set.of(), RequestPolicy.BLOCK_REQUEST).detectedIn(RESULTS));
        // With insult as the only check, toxic and obscene are ignored even though both exceed
        // 0.1.
        assertEquals(Set.of("insult"), new DetectionRules(0.1, Set.of("insult"), RequestPolicy.BLOCK_REQUEST).detectedIn(RESULTS));
    }

    @Test
    void windowsCoverThePromptWithOverlap() {
        // A prompt shorter than a window comes back as a single window holding all of it.
        assertEquals(List.of("short"), PromptWindows.of("short").toList());
        for (int length : new int[] { 500, 501, 1000, 1234, 5000 }) {
            // Each code point is a distinct surrogate pair, so a window's first one tells its start.
            String prompt = IntStream.range(0, length).map(i -> 0x10000 + i)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
            List<Integer> starts = PromptWindows.of(prompt).map(window -> {
                // The code points count up from 0x10000, so subtracting it gives the window's
                // offset in code points, not chars.
                int start = window.codePointAt(0) - 0x10000;
                assertEquals(IntStream.range(start, start + PromptWindows.WINDOW_SIZE).map(i -> 0x10000 + i).boxed().toList(),
                    window.codePoints().boxed().toList());
                return start;
            }).toList();
            assertEquals(0, starts.getFirst());
            // The last window ends exactly at the prompt's end, so no tail is left unclassified.
            assertEquals(length - PromptWindows.WINDOW_SIZE, starts.getLast());
            for (int i = 1; i < starts.size(); i++) {
                // Consecutive windows share the code points between the later window's start and
                // the earlier window's end.
                int overlap = starts.get(i - 1) + PromptWindows.WINDOW_SIZE - starts.get(i);
                assertEquals(true, overlap >= PromptWindows.WINDOW_OVERLAP, "overlap " + overlap + " at " + length);
            }
        }
    }
}
