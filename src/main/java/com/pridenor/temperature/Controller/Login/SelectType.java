/*
 * Holds one selection state, unselected (0) or selected (1), behind a getter and setter, and
 * starts unselected. SelectTypeDef lets lint keep annotated ints to these two values and is
 * dropped at compile time because of its SOURCE retention.
 */
package com.pridenor.temperature.Controller.Login;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SelectType {

    /* 默认数据类型 */
    public static final int SELECT_TYPE_UNSELECTED = 0;

    /* 选中数据类型 */
    public static final int SELECT_TYPE_SELECTED = 1;

    /**
     * 声明方法的参数为SelectType类型
     */
    @IntDef({SELECT_TYPE_UNSELECTED, SELECT_TYPE_SELECTED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SelectTypeDef {}

    /**
     * 默认未选中
     */
    @SelectTypeDef int selectType = SELECT_TYPE_UNSELECTED;


    public int getSelectType() {
        return selectType;
    }

    public void setSelectType(int selectType) {
        this.selectType = selectType;
    }
}
