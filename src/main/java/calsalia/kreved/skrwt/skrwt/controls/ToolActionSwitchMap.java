/*
 * Builds two lookup tables that map a ToolType ordinal to a 1-based case number, filled once in
 * the static block when the class is first used. Constants never assigned stay 0, so a switch on
 * them takes its default branch. Both tables are sized to ToolType.values().length, so every
 * ordinal is a valid index.
 */
package calsalia.kreved.skrwt.skrwt.controls;

import calsalia.kreved.skrwt.skrwt.ToolType;

public final class ToolActionSwitchMap {
    /**
     * Numbers seven constants in the order Rotz, Rotx, Roty, Lens, Stretch, Vignette, Crop; for
     * example Lens maps to 4, and Reset stays 0.
     */
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType = new int[ToolType.values().length];
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$;

    static {
        ToolType rotz = ToolType.Rotz;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[rotz.ordinal()] = 1;
        ToolType rotx = ToolType.Rotx;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[rotx.ordinal()] = 2;
        ToolType roty = ToolType.Roty;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[roty.ordinal()] = 3;
        ToolType lens = ToolType.Lens;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[lens.ordinal()] = 4;
        ToolType stretch = ToolType.Stretch;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[stretch.ordinal()] = 5;
        ToolType vignette = ToolType.Vignette;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[vignette.ordinal()] = 6;
        ToolType crop = ToolType.Crop;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[crop.ordinal()] = 7;
        // Numbers fifteen constants, with Reset first as 1. Shared constants get different numbers
        // than in the first table (Rotz is 1 there and 2 here), so each switch must use its own
        // table.
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$ = new int[ToolType.values().length];
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.Reset.ordinal()] = 1;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[rotz.ordinal()] = 2;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[rotx.ordinal()] = 3;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[roty.ordinal()] = 4;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[lens.ordinal()] = 5;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[stretch.ordinal()] = 6;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.Mirror.ordinal()] = 7;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.Rotate90.ordinal()] = 8;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[vignette.ordinal()] = 9;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.Autocrop.ordinal()] = 10;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[crop.ordinal()] = 11;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.Grid.ordinal()] = 12;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.OrangeSeparator.ordinal()] = 13;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.Bank.ordinal()] = 14;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[ToolType.RedSeparator.ordinal()] = 15;
    }
}
