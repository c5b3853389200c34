package com.melnovio.chero.libtemperature;

/**
 * Types shared with the temperature library.
 */
public class libTemperatureDefine {

    /**
     * Algorithm state; the library codes them 0, 1 and 2 in this order (see
     * libTemperatureWrapper): off the body, on the body with the arm closed while warming up, and
     * warm-up done, after which the arm may open.
     */
    public enum OXTER_STATUS {
        OUT_BODY_STATUS,
        OXTER_CLOSE_STATUS,
        OXTER_OPEN_STATUS
    }
}
