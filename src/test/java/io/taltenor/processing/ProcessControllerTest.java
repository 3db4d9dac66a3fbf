/*
 * Reads process records over HTTP at /process/{id} on a random port and checks the HAL JSON body:
 * fields, evaluated description, stored args, step list, collection items and error statuses.
 * Resume and cancel are expected to fail with a 500 on the blocking executor. Description
 * expressions are checked by calling ExpressionEvaluator directly with a bare record and a map of
 * args.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.evaluation.ExpressionEvaluator;
import io.taltenor.processing.example.CollectionProcess;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.OrderProcess;
import io.taltenor.processing.tracking.ProcessRecord;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

/**
 * Process records at /process and description expressions.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ProcessControllerTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    OrderProcess orderProcess;
    @Autowired
    CollectionProcess collectionProcess;
    @Autowired
    ExpressionEvaluator expressionEvaluator;

    @Test
    void answersTheProcessRecordAsHalJsonWithItsStepsAndASelfLink() {
        UUID processId = orderProcess.start("A-7", 2).getProcessId();

        // The body is read as a tree, so the HAL _links block can be checked next to the record
        // fields.
        JsonNode body = rest.getForObject("/process/{id}", JsonNode.class, processId);

        assertThat(body.get("id").asText()).isEqualTo(processId.toString());
        assertThat(body.get("processorName").asText()).isEqualTo("order");
        assertThat(body.get("status").asText()).isEqualTo("FINISHED");
        // The stored description is the evaluated expression, "Order A-7", not the expression
        // itself.
        assertThat(body.get("description").asText()).isEqualTo("Order A-7");
        // Args are keyed by parameter name, so quantity holds the 2 passed to start.
        assertThat(body.get("args").get("quantity").asInt()).isEqualTo(2);
        assertThat(body.get("started").isNull()).isFalse();
        // Steps come back in run order, named as the tracker records them.
        assertThat(body.get("steps")).extracting(step -> step.get("stepName").asText())
                .containsExactly("start", "Reserve", "Ship");
        assertThat(body.at("/_links/self/href").asText()).endsWith("/process/" + processId);
    }

    @Test
    void listsTheItemsOfACollectionStep() {
        UUID processId = collectionProcess.start(List.of("x", "y"), true, true).getProcessId();

        // Index 1 is the collection step. Its parallelSteps hold one entry per item, here two, for
        // "x" and "y".
        JsonNode each = rest.getForObject("/process/{id}", JsonNode.class, processId).get("steps").get(1);

        assertThat(each.get("parallelSteps")).extracting(item -> item.get("status").asText())
                .containsExactly("FINISHED", "FINISHED");
    }

    @Test
    void answersAnErrorForAnUnknownProcessAndForResumeAndCancelOnTheBlockingExecutor() {
        UUID processId = orderProcess.start("A-8", 1).getProcessId();

        // An id no run has created must answer an error status, not an empty body.
        assertThat(rest.getForEntity("/process/{id}", String.class, UUID.randomUUID()).getStatusCode().isError()).isTrue();
        // A finished blocking run cannot be resumed or cancelled, and the endpoints answer 500 for
        // both.
        assertThat(rest.postForEntity("/process/{id}/resume", null, String.class, processId).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(rest.postForEntity("/process/{id}/cancel", null, String.class, processId).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
    }

    @Test
    void evaluatesDescriptionExpressionsWithTheirFallbacks() {
        ProcessRecord order = ProcessRecord.builder().processorName("order").build();
        Map<String, Object> args = Map.of("orderId", "B-1");

        // Text inside {{ }} is evaluated with #processName taken from the record and each arg as a
        // variable, so "order" plus " B-1" gives "order B-1".
        assertThat(expressionEvaluator.evaluate("{{ #processName + ' ' + #orderId }}", order, args, null))
                .isEqualTo("order B-1");
        // Text without braces comes back unchanged.
        assertThat(expressionEvaluator.evaluate("Plain words", order, args, null)).isEqualTo("Plain words");
        // When the expression fails, the text after the colon is the fallback. Here #missing is
        // unset, so calling length() on it fails.
        assertThat(expressionEvaluator.evaluate("{{ #missing.length() }}:Some order", order, args, null))
                .isEqualTo("Some order");
        // A failing expression with no fallback gives the process name instead.
        assertThat(expressionEvaluator.evaluate("{{ #missing.length() }}", order, args, null)).isEqualTo("order");
        // An unset variable also ends in the process name, rather than an empty or "null" string.
        assertThat(expressionEvaluator.evaluate("{{ #missing }}", order, args, null)).isEqualTo("order");
        // Braces that are never closed still yield the process name and do not throw.
        assertThat(expressionEvaluator.evaluate("{{ #orderId", order, args, null)).isEqualTo("order");
    }
}
