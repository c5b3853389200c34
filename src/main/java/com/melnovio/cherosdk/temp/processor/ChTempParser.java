/*
 * Decodes one live temperature packet into a ChInnerTempModel stamped with the current time. A
 * flag byte picks the raw value type and says which optional fields follow. The parser then reads
 * a 32-bit body value, skips an optional time block and reads two-byte environment values. It sets
 * the origin type on the model before handing both values over.
 */
package com.melnovio.cherosdk.temp.processor;

import com.melnovio.cherosdk.temp.model.ChInnerTempModel;
import com.melnovio.cherosdk.tool.CrMathUtils;

public class ChTempParser {
    private final static int FLAG_DEGREE_TYPE = 0b00000001;
    private final static int FLAG_TIME = 0b00000010;
    private final static int FLAG_TEMP_TYPE = 0b00000100;
    private final static int FLAG_AD = 0b00001000;
    private final static int FLAG_ENV1 = 0b00010000;
    private final static int FLAG_ENV2 = 0b00100000;
    private final static int FLAG_ENV3 = 0b01000000;

    public ChInnerTempModel parserTemp(byte[] data){
        ChInnerTempModel tempModel = new ChInnerTempModel();
        tempModel.setTime(System.currentTimeMillis());

        if(data != null){
            // An empty array throws here, while a null array yields null.
            byte flags = data[0];
            tempModel.setOriginType((flags & FLAG_AD) == FLAG_AD ? ChInnerTempModel.TEMP_TYPE_AD : ChInnerTempModel.TEMP_TYPE_C);

            int currentIndex = 1;
            int bodyValue = 0;
            int[] envValues = null;
            int length = data.length;
            int count = 0;
            if(length >= currentIndex + 4) {
                // Little-endian, with byte 1 lowest. A packet shorter than five bytes keeps body
                // value 0, though the index still advances.
                bodyValue = ((data[currentIndex+3] & 0xff) << 24) | ((data[currentIndex+2] & 0xff) << 16) | ((data[currentIndex+1] & 0xff) << 8) | (data[currentIndex] & 0xff);
            }
            currentIndex += 4;

            // The seven time bytes are only skipped, and only when all seven are present.
            if((flags & FLAG_TIME) == FLAG_TIME && length >= currentIndex + 7){
                for(int index = 0; index < 7; index++){
                    byte time = data[currentIndex];
                    currentIndex++;
                }
            }

            // The three env flags form a three-bit count of values rather than separate fields.
            // Example: flags 0x38 set AD, ENV1 and ENV2, giving type AD and a count of 3.
            if((flags & FLAG_ENV1) == FLAG_ENV1){
                count += 1;
            }
            if((flags & FLAG_ENV2) == FLAG_ENV2){
                count += 2;
            }
            if((flags & FLAG_ENV3) == FLAG_ENV3){
                count += 4;
            }

            envValues = new int[count];
            // If the packet runs short, the remaining entries stay 0 and the array keeps its full
            // length.
            for(int index = 0; index < count; index++){
                if(data.length >= currentIndex + 2) {
                    envValues[index] = CrMathUtils.getComplementValue(data[currentIndex+1], data[currentIndex]);
                    currentIndex += 2;
                } else {
                    break;
                }
            }

            tempModel.setBodyValue(bodyValue);
            tempModel.setEnvValues(envValues);

        } else {
            tempModel = null;
        }
        return tempModel;
    }

}
