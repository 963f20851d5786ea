package com.telmelor.restowner.printing;

import com.starmicronics.starioextension.StarIoExt;

/**
 * The command emulation of each Star model index that the app uses.
 */
public class ModelCapability {

    /**
     * The array position is the model index, so the entries must keep this order.
     */
    private static final StarIoExt.Emulation[] EMULATIONS = {
            StarIoExt.Emulation.StarPRNT,    // MPOP
            StarIoExt.Emulation.StarLine,    // FVP10
            StarIoExt.Emulation.StarGraphic, // TSP100
            StarIoExt.Emulation.StarLine,    // TSP650II
    };

    /** StarIoExt.Emulation.None for an index that names no model. */
    public static StarIoExt.Emulation getEmulation(int modelIndex) {
        // Example: index 4 or -1 gives None.
        if (modelIndex < 0 || modelIndex >= EMULATIONS.length) {
            return StarIoExt.Emulation.None;
        }
        return EMULATIONS[modelIndex];
    }
}
