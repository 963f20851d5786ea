package com.telmelor.restowner.epsons;

/**
 * One entry of the Epson model list: the name shown and the SDK's model constant.
 */
public class SpnModelsItem {

    private final String modelName;
    private final int modelConstant;

    /**
     * The name is stored but has no getter; only the constant can be read back.
     */
    public SpnModelsItem(String modelName, int modelConstant) {
        this.modelName = modelName;
        this.modelConstant = modelConstant;
    }

    public int getModelConstant() {
        return modelConstant;
    }
}
