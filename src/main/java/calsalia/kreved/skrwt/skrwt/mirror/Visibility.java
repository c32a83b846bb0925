/*
 * Four visibility states: two steady states and two for transitions in progress.
 */
package calsalia.kreved.skrwt.skrwt.mirror;

public enum Visibility {
    Visible,
    Hidden,
    ShowingInProgress,
    HidingInProgress
}
