package com.albelia.ui;

/**
 * Implemented by the activity that hosts the code screen.
 */
public interface OrderTrackerController {

    /**
     * The id of the table order being tracked, or 0 when there is none.
     */
    int getOrderId();
}
