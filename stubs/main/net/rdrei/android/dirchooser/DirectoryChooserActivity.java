/*
 * Stand-in for the directory chooser library's screen (net.rdrei.android.dirchooser): the published
 * 3.x is support-library code and lacks the ids the in-tree bindings use. Written from its callers
 * (activity.AboutActivity) and the in-tree binding classes (databinding/*, DataBinderMapperImpl):
 * walk the folders, create one, choose one.
 */
package net.rdrei.android.dirchooser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;

import net.rdrei.android.dirchooser.databinding.DialogNewFolderBinding;
import net.rdrei.android.dirchooser.databinding.DirectoryChooserActivityBinding;
import net.rdrei.android.dirchooser.databinding.DirectoryChooserBinding;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Started for a result with a {@link DirectoryChooserConfig} in {@link #EXTRA_CONFIG}. Confirming
 * returns {@link #RESULT_CODE_DIR_SELECTED} with the chosen absolute path in
 * {@link #RESULT_SELECTED_DIR}; cancelling returns RESULT_CANCELED.
 */
public class DirectoryChooserActivity extends AppCompatActivity {
    public static final String EXTRA_CONFIG = "config";
    public static final int RESULT_CODE_DIR_SELECTED = 1;
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    private static final String STATE_DIRECTORY = "current_directory";

    private DirectoryChooserConfig config;
    private DirectoryChooserBinding chooser;
    private ArrayAdapter<String> adapter;
    private final List<String> folderNames = new ArrayList<>();
    private File currentDirectory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = getIntent().getParcelableExtra(EXTRA_CONFIG);
        DirectoryChooserActivityBinding screen = DataBindingUtil.setContentView(this, R.layout.directory_chooser_activity);
        chooser = DirectoryChooserBinding.inflate(getLayoutInflater(), screen.frameLayout, true);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, folderNames);
        chooser.listDirectories.setAdapter(adapter);
        chooser.listDirectories.setOnItemClickListener((parent, view, position, id) ->
                open(new File(currentDirectory, folderNames.get(position))));
        chooser.homebutt.setOnClickListener(v -> open(currentDirectory.getParentFile()));
        chooser.createbutt.setOnClickListener(v -> showNewFolderDialog());
        chooser.confirmButton.setOnClickListener(v -> {
            setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, currentDirectory.getAbsolutePath()));
            finish();
        });
        chooser.cancelButton.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        String start = savedInstanceState != null
                ? savedInstanceState.getString(STATE_DIRECTORY) : config.initialDirectory();
        File directory = new File(start == null ? "" : start);
        open(directory.isDirectory() ? directory : Environment.getExternalStorageDirectory());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_DIRECTORY, currentDirectory.getAbsolutePath());
    }

    /** Shows the folder's subfolders, sorted by name. */
    private void open(File directory) {
        currentDirectory = directory;
        folderNames.clear();
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) folderNames.add(file.getName());
            }
        }
        Collections.sort(folderNames, String.CASE_INSENSITIVE_ORDER);
        adapter.notifyDataSetChanged();
        chooser.pathText.setText(directory.getAbsolutePath());
        // Up stops at the root; a folder the app can't write to is chosen only where allowed.
        chooser.homebutt.setEnabled(directory.getParentFile() != null);
        chooser.createbutt.setEnabled(directory.canWrite());
        chooser.confirmButton.setEnabled(directory.canWrite() || config.allowReadOnlyDirectory());
    }

    private void showNewFolderDialog() {
        DialogNewFolderBinding dialog = DialogNewFolderBinding.inflate(getLayoutInflater());
        dialog.editText.setText(config.newDirectoryName());
        dialog.editText.setEnabled(config.allowNewDirectoryNameModification());
        new AlertDialog.Builder(this)
                .setView(dialog.getRoot())
                .setPositiveButton(android.R.string.ok, (d, which) -> createFolder(dialog.editText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Creates the folder in the current one and opens it. */
    private void createFolder(String name) {
        File folder = new File(currentDirectory, name);
        if (folder.mkdir()) {
            open(folder);
        } else {
            Toast.makeText(this, R.string.dirchooser_create_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
