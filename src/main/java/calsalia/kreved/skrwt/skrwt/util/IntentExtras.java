/*
 * Exposes, through a companion getter, the key of the intent extra that tells a screen whether it
 * has a back action.
 */
package calsalia.kreved.skrwt.skrwt.util;

public final class IntentExtras {
    public static final Companion INSTANCE = new Companion();

    private static final String extraHasBack = "extra_has_back";

    public static final class Companion {
        private Companion() {
        }

        public final String getExtraHasBack() {
            return IntentExtras.extraHasBack;
        }
    }
}
