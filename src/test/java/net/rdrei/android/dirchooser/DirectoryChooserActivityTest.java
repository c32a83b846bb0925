/*
 * Runs the directory chooser screen end to end under Robolectric. It starts on a temporary folder
 * that holds two subfolders and one file, and checks that only the folders are listed, in name
 * order. It then creates a folder through the dialog and confirms it as the result.
 */
package net.rdrei.android.dirchooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsSubfoldersCreatesOneAndReturnsIt() throws Exception {
        File root = folder.getRoot();
        folder.newFolder("b");
        // Made after "b" so that the check below shows the list is sorted by name, not by the
        // order the folders were created.
        folder.newFolder("a");
        // open() lists only directories, so this file keeps the adapter count at 2.
        folder.newFile("photo.jpg");
        // The folder the dialog creates must be named SKRWT, so the config's "SKRWT" is the name
        // the dialog fills in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DirectoryChooserActivity.class)
                .putExtra(DirectoryChooserActivity.EXTRA_CONFIG, new DirectoryChooserConfig("SKRWT", root.getAbsolutePath(), false, true));
        DirectoryChooserActivity activity = Robolectric.buildActivity(DirectoryChooserActivity.class, intent).setup().get();

        ListView list = activity.findViewById(R.id.listDirectories);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("a", list.getAdapter().getItem(0));
        assertEquals("b", list.getAdapter().getItem(1));

        activity.findViewById(R.id.createbutt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog hands button clicks to a message on the main looper, so createFolder and its
        // mkdir run only once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        File created = new File(root, "SKRWT");
        assertTrue(created.isDirectory());

        // createFolder opened the new folder, so the path that is confirmed is SKRWT's, not the
        // root's.
        activity.findViewById(R.id.confirmButton).performClick();
        assertEquals(DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED, shadowOf(activity).getResultCode());
        assertEquals(created.getAbsolutePath(),
                shadowOf(activity).getResultIntent().getStringExtra(DirectoryChooserActivity.RESULT_SELECTED_DIR));
        assertTrue(activity.isFinishing());
    }
}
