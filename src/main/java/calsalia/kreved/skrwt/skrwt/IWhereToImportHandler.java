/*
 * Callback with a single no-argument notification, onEditorTypeChosen, for implementers to react
 * to.
 */
package calsalia.kreved.skrwt.skrwt;

public interface IWhereToImportHandler {
    void onEditorTypeChosen();
}
