package io.taltenor.processing.evaluation;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Syntax is "{{expr}}" or "{{expr}}:fallback". The parsedExpression flag records whether input
 * used that syntax.
 */
@Slf4j
public record ParsedExpression(String input, String expression, String fallback, boolean parsedExpression) {
    public boolean hasExpression() {
        return this.parsedExpression;
    }

    public boolean hasFallback() {
        return this.fallback != null;
    }

    /**
     * Parse the expression, split into the expression and fallback if one was provided.
     * @param input the input name to be parsed
     * @return the {@link ParsedExpression} containing the expression and/or fallback, or one without an expression if
     * the input is not an expression
     */
    public static ParsedExpression create(String input) {
        // Blank input carries no input, expression or fallback.
        if (StringUtils.isBlank(input)) {
            return new ParsedExpression(null, null, null, false);
        }
        // Anything not starting with "{{" is literal text and is never evaluated.
        if (!input.startsWith("{{")) {
            log.trace("Name is not an expression, skipping eval");
            return new ParsedExpression(input, null, null, false);
        }
        if (!input.contains("}}")) {
            throw new IllegalArgumentException(String.format("Expression %s is not properly formatted, missing closing '}}'", input));
        }

        String expression;
        String fallback;

        // check for a fallback name
        if (input.contains("}}:")) {
            // Splits at the first "}}:". For example, "{{#a}}: none" gives expression "#a" and
            // fallback "none". A bare trailing "}}:" gives fallback "".
            int idx = input.indexOf("}}:");
            expression = StringUtils.trimToNull(input.substring(2, idx));
            fallback = StringUtils.trimToEmpty(input.substring(idx+3));
        } else {
            // hard coded length of 2 for both the start mustache and end mustache
            expression = StringUtils.trimToNull(input.substring(2, input.length() - 2));
            fallback = null;
        }

        // "{{}}" and "{{  }}:x" are rejected here.
        if (expression == null) {
            throw new IllegalArgumentException(String.format("Expression %s is not properly formatted, expression is empty", input));
        }
        return new ParsedExpression(input, expression, fallback, true);
    }

    /**
     * Check if the input is or could be interpreted as an expression
     * @param input the input name to be evaluated
     * @return true if the expression is parsable into an expression and arguments, false otherwise
     */
    public static boolean isExpression(String input) {
        // Malformed input such as a missing "}}" counts as "not an expression" instead of
        // throwing.
        try {
            ParsedExpression expression = create(input);
            return expression.hasExpression();
        } catch (Exception e) {
            return false;
        }
    }
}
