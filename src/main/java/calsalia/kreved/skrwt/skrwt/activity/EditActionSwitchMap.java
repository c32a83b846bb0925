/*
 * Builds five integer tables indexed by Tool ordinal. Each is sized to Tool.values().length, so
 * every ordinal is a valid index, and all are filled once in the static block when the class is
 * first used. The first, fourth and fifth tables number Rotx, Roty, Rotz, Vignette, Lens and
 * Stretch 1 to 6 in that order. The second numbers Autocrop, Rotate90, Mirror, Grid, Reset and
 * Bank 1 to 6, and the third numbers only the first four of those.
 */
package calsalia.kreved.skrwt.skrwt.activity;

import calsalia.kreved.skrwt.skrwt.Tool;

/**
 * Each array maps a Tool ordinal (SKRWTActivity switches on them) to a 1-based case number. Tools that are not listed stay 0,
 * so a switch on them falls to its default branch.
 */
public final class EditActionSwitchMap {
    /**
     * Allocated at its declaration, so it already exists when the static block writes to it; for
     * example Tool.Rotz reads 3 here and Tool.Grid reads 0.
     */
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType = new int[Tool.values().length];
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$;
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$;
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$;
    public static final int[] $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$;

    static {
        Tool rotx = Tool.Rotx;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[rotx.ordinal()] = 1;
        Tool roty = Tool.Roty;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[roty.ordinal()] = 2;
        Tool rotz = Tool.Rotz;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[rotz.ordinal()] = 3;
        Tool vignette = Tool.Vignette;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[vignette.ordinal()] = 4;
        Tool lens = Tool.Lens;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[lens.ordinal()] = 5;
        Tool stretch = Tool.Stretch;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType[stretch.ordinal()] = 6;
        // The other four tables are declared without a value and get their arrays inside the
        // static block, each allocated right before its own writes.
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$ = new int[Tool.values().length];
        Tool autocrop = Tool.Autocrop;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[autocrop.ordinal()] = 1;
        Tool rotate90 = Tool.Rotate90;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[rotate90.ordinal()] = 2;
        Tool mirror = Tool.Mirror;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[mirror.ordinal()] = 3;
        Tool grid = Tool.Grid;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[grid.ordinal()] = 4;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[Tool.Reset.ordinal()] = 5;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$[Tool.Bank.ordinal()] = 6;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$ = new int[Tool.values().length];
        // Reuses the Tool constants read above. Reset and Bank are left out here, so a switch on
        // this table sends them to its default branch, while the second table gives them 5 and 6.
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$[autocrop.ordinal()] = 1;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$[rotate90.ordinal()] = 2;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$[mirror.ordinal()] = 3;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$[grid.ordinal()] = 4;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$ = new int[Tool.values().length];
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[rotx.ordinal()] = 1;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[roty.ordinal()] = 2;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[rotz.ordinal()] = 3;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[vignette.ordinal()] = 4;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[lens.ordinal()] = 5;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$[stretch.ordinal()] = 6;
        // Holds the same six entries as the first and fourth tables but is a separate array.
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$ = new int[Tool.values().length];
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[rotx.ordinal()] = 1;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[roty.ordinal()] = 2;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[rotz.ordinal()] = 3;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[vignette.ordinal()] = 4;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[lens.ordinal()] = 5;
        $SwitchMap$calsalia$kreved$skrwt$skrwt$ToolType$$$$[stretch.ordinal()] = 6;
    }
}
