package com.callalin.platform.store.billing;

/**
 * One step of an {@link Order}.
 */
abstract class OrderState {
    /**
     * Either moves the order on by setting the next state, or finishes it.
     */
    abstract void process(Order order);
}
