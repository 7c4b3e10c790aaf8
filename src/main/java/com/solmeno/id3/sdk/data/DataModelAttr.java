/*
 * Describes one attribute of a device data model: its name, its parent attribute's name, whether
 * it keys array elements, and its value type code.
 */
package com.solmeno.id3.sdk.data;

import java.io.Serializable;

/**
 * One attribute of a device data model.
 */
public class DataModelAttr implements Serializable {
    private static final long serialVersionUID = -3312879451265930177L;

    private String attrName;//属性名
    private String parentAttrName;//父属性名
    private int priKey;//1--数组元素的主键
    private int valueDataType;//值类型，5--可变json数组

    public String getAttrName() {
        return attrName;
    }

    public String getParentAttrName() {
        return parentAttrName;
    }

    public int getValueDataType() {
        return valueDataType;
    }

    /**
     * Only a stored 1 counts as a key, so 0 or 2 both give false.
     */
    public boolean isPriKey() {
        return priKey == 1;
    }
}
