/*
 * Static conversions from raw device values to degrees Celsius, picked by ChInnerTempModel from
 * its origin type.
 */
package com.melnovio.cherosdk.temp.model;

public class ChTempTransfrom {

    // converts a thermistor AD value to degrees Celsius
    public static float ad2Temp(float adValue) {
       double invT0 = 0.0033540165F;
       double invB = 0.00023529412F;
       double log = Math.log(16383 * 1.0F / 16384 / (1.0F * adValue / (32767.0F - adValue)));

       return (float) (1.0 / (invT0 - invB * log)) - 273.15F;
    }

    public static final float parseTemp(float temp){
        // Hundredths of a degree: 3650 becomes 36.5.
        return (temp / 100);
    }

}
