/*
 * Checks how ParsedExpression.create splits text in double braces from a fallback after the colon.
 * For example, "{{ #a + 1 }}:none" yields the expression "#a + 1" and the fallback "none", while
 * plain words yield no expression. An unclosed or empty expression is refused with a message
 * saying why.
 */
package io.taltenor.processing.evaluation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class ParsedExpressionTest {

    @Test
    void splitsTheExpressionFromItsFallbackAndRefusesAMalformedOne() {
        assertThat(ParsedExpression.create("{{ #a + 1 }}:none"))
                .extracting(ParsedExpression::expression, ParsedExpression::fallback).containsExactly("#a + 1", "none");
        assertThat(ParsedExpression.create("{{ #a }}").hasFallback()).isFalse();
        assertThat(ParsedExpression.create("words").hasExpression()).isFalse();
        assertThatThrownBy(() -> ParsedExpression.create("{{ #a")).hasMessageContaining("missing closing '}}'");
        assertThatThrownBy(() -> ParsedExpression.create("{{ }}:x")).hasMessageContaining("expression is empty");
    }
}
