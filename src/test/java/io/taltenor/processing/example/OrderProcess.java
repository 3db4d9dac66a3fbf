/*
 * Example order process: start accepts an order only for a positive quantity, and reserve and ship
 * each append text to the string they get through their @ResultArg parameter.
 */
package io.taltenor.processing.example;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.ResultArg;
import io.taltenor.processing.stereotypes.Step;

import lombok.extern.slf4j.Slf4j;

/**
 * Takes an order, reserves its items and ships them: calling start runs the three steps in that order.
 */
@Slf4j
@Process(name = "order", description = "{{ 'Order ' + #orderId }}:Some order")
public class OrderProcess {

    @Next("reserve")
    public ProcessResult<String> start(String orderId, int quantity) {
        log.info("Taking order {} of {} items", orderId, quantity);
        // A zero or negative quantity fails the order. For id "A-1" and quantity 3 the success
        // value is "A-1".
        return quantity > 0 ? ProcessResult.value(orderId).success() : ProcessResult.fail();
    }

    @Next("ship")
    @Step(name = "Reserve", description = "{{ 'Reserve ' + #quantity + ' items' }}")
    public String reserve(String orderId, int quantity, @ResultArg String order) {
        log.info("Reserving {} items of {}", quantity, order);
        // With order "A-1" and quantity 3 this returns "A-1 reserved 3".
        return "%s reserved %d".formatted(order, quantity);
    }

    @Step(name = "Ship")
    public String ship(String orderId, @ResultArg String reservation) {
        log.info("Shipping {}", reservation);
        // Continuing the example, "A-1 reserved 3" becomes "A-1 reserved 3 shipped".
        return "%s shipped".formatted(reservation);
    }
}
