package calsalia.kreved.skrwt.skrwt.mirror;

/**
 * Editor actions of SaveImageActivity that no dialog listener declares.
 */
public interface EditorActions {
    /**
     * Opens the album list for a result; the picked image opens in the current theme's editor.
     */
    void onOpenCollections();
}
