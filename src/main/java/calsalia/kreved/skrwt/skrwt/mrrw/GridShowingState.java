/*
 * Four display states for the grid: shown, hidden, and the two transitions between them.
 */
package calsalia.kreved.skrwt.skrwt.mrrw;

public enum GridShowingState {
    Visible, Hidden, ShowingInProgress, HidingInProgress
}
