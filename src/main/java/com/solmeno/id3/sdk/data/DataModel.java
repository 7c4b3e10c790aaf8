package com.solmeno.id3.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Data model of a device type: its code and attribute list.
 */
public class DataModel implements Serializable {
    private static final long serialVersionUID = 6873349011284105342L;

    private String modelCode;//模型编号
    private ArrayList<DataModelAttr> attrs;//属性列表

    /**
     * Never null; a model without attributes gives an empty list.
     */
    public ArrayList<DataModelAttr> getAttrs() {
        if (attrs == null) {
            attrs = new ArrayList<>();
        }
        return attrs;
    }

    /**
     * The attribute whose name is attrName, or null.
     */
    public DataModelAttr getDataModelAttr(String attrName) {
        if (attrName == null) {
            return null;
        }
        for (DataModelAttr attr : getAttrs()) {
            if (attrName.equals(attr.getAttrName())) {
                return attr;
            }
        }
        return null;
    }

    public String getModelCode() {
        return modelCode;
    }

    public void setAttrs(ArrayList<DataModelAttr> attrs) {
        this.attrs = attrs;
    }

    public void setModelCode(String modelCode) {
        this.modelCode = modelCode;
    }

    public void update(DataModel dataModel) {
        this.modelCode = dataModel.getModelCode();
        this.attrs = dataModel.attrs;
    }
}
