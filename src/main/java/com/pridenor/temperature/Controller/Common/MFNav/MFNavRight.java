/*
 * Holds one right-side navigation button code as an int, defaulting to MF_NAV_RIGHT_NONE, the only
 * value @MFNavRightDef lists.
 */
package com.pridenor.temperature.Controller.Common.MFNav;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MFNavRight
{
    public static final int MF_NAV_RIGHT_NONE = 0;                // MF_NAV_RIGHT_NONE 右侧无按钮
    /**
     * With SOURCE retention only lint sees this annotation, so setMfNavRight still accepts any int
     * at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MF_NAV_RIGHT_NONE})
    public @interface MFNavRightDef {}

    int mfNavRight = MF_NAV_RIGHT_NONE;

    public int getMfNavRight()
    {
        return mfNavRight;
    }

    public void setMfNavRight(@MFNavRightDef int mfNavRight)
    {
        this.mfNavRight = mfNavRight;
    }
}
