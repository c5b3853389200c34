/*
 * Holds one navigation-layout code as an int, defaulting to MF_NAV_NORMAL_LAYOUT, the only value
 * @MFNavLayoutDef lists.
 */
package com.pridenor.temperature.Controller.Common.MFNav;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MFNavLayout
{
    public static final int MF_NAV_NORMAL_LAYOUT = 0;               // MF_NAV_NORMAL_LAYOUT 常规导航
    /**
     * With SOURCE retention only lint sees this annotation, so setMfNavLayout still accepts any
     * int at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({MF_NAV_NORMAL_LAYOUT})
    public @interface MFNavLayoutDef {}

    int mfNavLayout = MF_NAV_NORMAL_LAYOUT;

    public int getMfNavLayout()
    {
        return mfNavLayout;
    }

    public void setMfNavLayout(@MFNavLayoutDef int mfNavLayout)
    {
        this.mfNavLayout = mfNavLayout;
    }
}
