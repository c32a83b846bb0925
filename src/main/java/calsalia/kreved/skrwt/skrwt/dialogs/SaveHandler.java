package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.dialog.ImageFormat;

/**
 * Save requests of the perspective editor's export menu: save in the given format, or save as
 * (a location picked through the system's document picker).
 */
public interface SaveHandler {
    void onSave(ImageFormat format);

    void onSaveAs(ImageFormat format);
}
