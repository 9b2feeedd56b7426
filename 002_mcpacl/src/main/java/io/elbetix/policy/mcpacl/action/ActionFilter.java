package io.elbetix.policy.mcpacl.action;

import io.elbetix.node.logging.NodeLoggerFactory;
import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.elbetix.policy.mcpacl.configuration.PatternType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * A class that defines logic to filter MCP actions.
 */
public class ActionFilter {

    private static final Logger log = NodeLoggerFactory.getLogger(ActionFilter.class);

    private final static int HIGH_ACLS_CARDINALITY = 500;

    private static final String WILDCARD_NAME = "*";
    private final List<McpMethod> mcpMethods;
    private final PatternType patternType;
    private final boolean hasWildcard;
    private final Set<String> literalPatterns;
    private final List<Pattern> expressionCompiledPatterns;
    private final int patternCount;


    public ActionFilter(List<McpMethod> mcpMethods, String patternValue, PatternType patternType) {
        // Only ANY or a null type may come with a null pattern; ANY matches on method alone.
        if (patternType != null && patternType != PatternType.ANY && patternValue == null) {
            throw new IllegalArgumentException("patternValue can't be null with patternType " + patternType);
        }
        // Example: " get_user, list* ,," gives ["get_user", "list*"], so patternCount is 2.
        final List<String> allPatterns = sanitizePatternValue(patternValue);
        patternCount = allPatterns.size();
        this.mcpMethods = Objects.requireNonNull(mcpMethods, "mcpMethods can't be null");
        this.patternType = patternType;
        // This is set only by an entry that is exactly "*"; "list*" does not set it.
        hasWildcard = allPatterns.contains(WILDCARD_NAME);
        // Entries without * or ? are kept as exact names for set lookup; all other entries become
        // expressions.
        literalPatterns = allPatterns.stream()
            .filter(r -> !r.contains(WILDCARD_NAME) && !r.contains("?"))
            .collect(Collectors.toSet());
        List<String> expressionPatterns = new ArrayList<>(allPatterns);
        expressionPatterns.removeAll(literalPatterns);

        if (patternType == PatternType.EXPRESSION) {
            expressionCompiledPatterns = expressionPatterns.stream()
                .map(pattern -> {
                    // Quote first so that regex metacharacters in names stay literal, then reopen
                    // the quote around each glob character.
                    String quotedRegex = Pattern.quote(pattern);
                    // Example: "get_*" quotes to \Qget_*\E and becomes \Qget_\E.*\Q\E; each ?
                    // matches exactly one character.
                    String nameRegex = quotedRegex.replace(WILDCARD_NAME, "\\E.*\\Q").replace("?", "\\E.\\Q");
                    return Pattern.compile(nameRegex);
                })
                .collect(Collectors.toList());
        } else {
            expressionCompiledPatterns = List.of();
        }
    }

    /**
     * Determines whether scheduling work on an I/O-oriented scheduler is required based on
     * pattern type, wildcard usage, and resource cardinality.
     *
     * <p>For {@link PatternType#ANY} and {@link PatternType#LITERAL} patterns it is never
     * required. The I/O scheduler is only required when a high-cardinality expression pattern
     * is used <strong>without</strong> any wildcard specifier.</p>
     *
     * @param resources The action collections to evaluate the cardinality of
     * @return {@code true} if the matching must be executed on an I/O scheduler (e.g.
     *         {@code Schedulers.io()}), {@code false} otherwise
     */
    public boolean useSchedulerIO(Collection<?>  resources) {
        if (patternType == null) {
            return false;
        }

        // Example: 50 patterns over 10 resources gives 500, which counts as high cardinality.
        boolean hasHighCardinality = patternCount * resources.size() >= HIGH_ACLS_CARDINALITY;

        return switch (patternType) {
            case ANY, LITERAL -> false;
            // A lone "*" short-circuits matching, so no regex work is left to move off the event
            // loop.
            case EXPRESSION -> !hasWildcard && hasHighCardinality;
        };
    }

    /**
     * Checks if the ActionFilter matches the specified Action.
     *
     * @param action the Action to check
     * @return true if the ActionFilter matches the Action, false otherwise
     */
    public boolean matches(Action action) {
        // The method check comes first; a filter for other methods rejects the action whatever its
        // pattern.
        if (!mcpMethods.contains(action.mcpMethod())) {
            return false;
        }
        if (patternType == null) {
            throw new IllegalArgumentException("patternType can't be null with a non-null {@link Action#name()");
        }
        return switch (patternType) {
            case ANY -> true;
            case LITERAL -> hasWildcard || literalPatterns.contains(action.name());
            // Cheapest checks come first: the wildcard flag, then a set lookup, then full-name
            // regex matches.
            case EXPRESSION -> hasWildcard || literalPatterns.contains(action.name()) ||
                expressionCompiledPatterns.stream().anyMatch(pattern -> matchesExpression(pattern, action.name()));
        };
    }

    private List<String> sanitizePatternValue(String patternValue) {
        if (patternValue == null) {
            return List.of();
        }
        // Split on commas
        return Stream.of(patternValue.split(","))
            .map(String::trim)
            // Ignore empty values
            .filter(s -> !s.isEmpty())
            .collect(Collectors.toList());
    }

    private boolean matchesExpression(Pattern pattern, String name) {
        return pattern.matcher(name).matches();
    }
}
