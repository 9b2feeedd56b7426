package io.elbetix.el;

import io.elbetix.el.exceptions.ExpressionEvaluationException;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParseException;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

/**
 * Stand-in for the gateway's template engine: {@code {...}} templates evaluated with Spring
 * Expression Language; a text without {@code {...}} comes back as it is.
 */
public class TemplateEngine {

    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final TemplateParserContext TEMPLATE = new TemplateParserContext("{", "}");

    private final EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().build();

    /** Exposes {@code value} to expressions as {@code #name}. */
    public void setVariable(String name, Object value) {
        context.setVariable(name, value);
    }

    public <T> T evalNow(String expression, Class<T> type) {
        try {
            return PARSER.parseExpression(expression, TEMPLATE).getValue(context, type);
        } catch (ParseException | EvaluationException e) {
            throw new ExpressionEvaluationException("Unable to evaluate " + expression, e);
        }
    }
}
