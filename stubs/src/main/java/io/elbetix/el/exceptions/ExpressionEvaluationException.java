package io.elbetix.el.exceptions;

/**
 * Stand-in for the expression language's error: an expression that can't be parsed or evaluated.
 */
public class ExpressionEvaluationException extends RuntimeException {

    public ExpressionEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
