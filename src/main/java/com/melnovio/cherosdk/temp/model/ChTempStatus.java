package com.melnovio.cherosdk.temp.model;

/**
 * Algorithm state of a reading, as shown by the app: off the body (warm-up not started or
 * failed), on the body with the arm closed while warming up, and warm-up done (the arm may open).
 * ChTempCache stores them as 0, 1 and 2 in this order.
 */
public enum ChTempStatus {
    OUT_BODY_STATUS,
    OXTER_CLOSE_STATUS,
    OXTER_OPEN_STATUS
}
