package io.elbetix.resource.ai_model.api;

import io.elbetix.resource.ai_model.api.result.ClassifierResults;
import io.reactivex.rxjava3.core.Single;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for a text classification model, which can't run here: each label has a list of words,
 * and its score in a text is hits / (hits + 1), counting whole-word, case-insensitive
 * occurrences. Every label is returned, in the order it was given.
 */
public class KeywordClassificationResource implements AiTextClassificationResource {

    private final Map<String, Pattern> wordsByLabel;

    public KeywordClassificationResource(Map<String, List<String>> wordsByLabel) {
        this.wordsByLabel = wordsByLabel.entrySet().stream().collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> wordPattern(entry.getValue()),
            (first, second) -> first,
            LinkedHashMap::new
        ));
    }

    private static Pattern wordPattern(List<String> words) {
        // A label without words never matches, rather than matching the empty word everywhere.
        String alternatives = words.isEmpty() ? "(?!)" : words.stream().map(Pattern::quote).collect(Collectors.joining("|"));
        return Pattern.compile(
            "\\b(?:" + alternatives + ")\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS
        );
    }

    @Override
    public Single<ClassifierResults> classify(String text) {
        return Single.fromCallable(() -> new ClassifierResults(wordsByLabel.entrySet().stream()
            .map(entry -> new ClassifierResults.ClassifierResult(entry.getKey(), score(entry.getValue().matcher(text))))
            .toList()));
    }

    private static double score(Matcher matcher) {
        long hits = matcher.results().count();
        return hits / (hits + 1.0);
    }
}
