/*
 * Logs a float array under one debug tag, with a line break after every fourth value so
 * four-component vertices appear one per line.
 */
package calsalia.kreved.skrwt.skrwt.gl.utils;

import android.util.Log;

public class LogUtil {

    public static void logArray(float arr[]) {
        int i = 0;
        StringBuilder builder = new StringBuilder();
        for (float f : arr) {
            builder.append(f).append(", ");
            i++;
            if (i % 4 == 0)
                builder.append("\n");
        }
        builder.append("\n");

        Log.d("THE ARRAY IS", builder.toString());
    }
}
