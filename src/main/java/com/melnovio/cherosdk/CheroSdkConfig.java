package com.melnovio.cherosdk;

/**
 * Build-time settings of the SDK.
 */
public class CheroSdkConfig {
    /**
     * The product this SDK drives: 1, the thermometer patch. It is also the ChScanResult.type the
     * scanners give a thermometer, the only type ChSdkManager builds a controller for.
     */
    private static final int PRODUCT_ID = 1;

    public static int getProductId() {
        return PRODUCT_ID;
    }
}
