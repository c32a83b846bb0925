/*
 * Stand-in for the directory chooser library's configuration (net.rdrei.android.dirchooser): the
 * published 3.x is support-library code and can't be used here. Written from its callers
 * (activity.AboutActivity) and DirectoryChooserActivity, the stand-in chooser that reads it.
 */
package net.rdrei.android.dirchooser;

import android.os.Parcel;
import android.os.Parcelable;

/** What the chooser is started with, passed as the "config" extra. */
public final class DirectoryChooserConfig implements Parcelable {
    private final String newDirectoryName;
    private final String initialDirectory;
    private final boolean allowReadOnlyDirectory;
    private final boolean allowNewDirectoryNameModification;

    /**
     * @param newDirectoryName name offered in the new-folder dialog
     * @param initialDirectory absolute path the chooser opens at; empty or missing opens external storage
     * @param allowReadOnlyDirectory whether a folder the app can't write to may be chosen
     * @param allowNewDirectoryNameModification whether the offered folder name may be edited
     */
    public DirectoryChooserConfig(String newDirectoryName, String initialDirectory,
            boolean allowReadOnlyDirectory, boolean allowNewDirectoryNameModification) {
        this.newDirectoryName = newDirectoryName;
        this.initialDirectory = initialDirectory;
        this.allowReadOnlyDirectory = allowReadOnlyDirectory;
        this.allowNewDirectoryNameModification = allowNewDirectoryNameModification;
    }

    public String newDirectoryName() {
        return newDirectoryName;
    }

    public String initialDirectory() {
        return initialDirectory;
    }

    public boolean allowReadOnlyDirectory() {
        return allowReadOnlyDirectory;
    }

    public boolean allowNewDirectoryNameModification() {
        return allowNewDirectoryNameModification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(newDirectoryName);
        dest.writeString(initialDirectory);
        dest.writeInt(allowReadOnlyDirectory ? 1 : 0);
        dest.writeInt(allowNewDirectoryNameModification ? 1 : 0);
    }

    public static final Creator<DirectoryChooserConfig> CREATOR = new Creator<DirectoryChooserConfig>() {
        @Override
        public DirectoryChooserConfig createFromParcel(Parcel in) {
            return new DirectoryChooserConfig(in.readString(), in.readString(), in.readInt() != 0, in.readInt() != 0);
        }

        @Override
        public DirectoryChooserConfig[] newArray(int size) {
            return new DirectoryChooserConfig[size];
        }
    };
}
