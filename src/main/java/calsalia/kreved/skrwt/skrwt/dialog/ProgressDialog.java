/*
 * Builds a full-size progress dialog that cannot be cancelled by the user and shows a hashtag
 * line. The Companion factory picks a random hashtag from the application's list, or a fixed
 * fallback when the list is null or empty. It passes the choice through the fragment arguments
 * under KEY_HASHTAG, so the text comes back when the fragment is recreated.
 */
package calsalia.kreved.skrwt.skrwt.dialog;

import calsalia.kreved.skrwt.skrwt.R;
import calsalia.kreved.skrwt.skrwt.Range;
import calsalia.kreved.skrwt.skrwt.SKRWTApplication;

import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

public class ProgressDialog extends BaseDialogFragment {

    public static final Companion Companion = new Companion();

    public static final String KEY_HASHTAG = "hashtag";

    /**
     * Seeded once with the current time and shared by every create call.
     */
    private static Random random = new Random(System.currentTimeMillis());

    public static final class Companion {
        private Companion() {
        }

        public final ProgressDialog withMessage(String hashTag) {
            ProgressDialog progressDialog = new ProgressDialog();
            Bundle args = new Bundle();
            args.putString(KEY_HASHTAG, hashTag);
            progressDialog.setArguments(args);
            return progressDialog;
        }

        public final ProgressDialog create() {
            String hashTag;
            String[] hastHashtags = SKRWTApplication.Companion.getHashtags();
            if (hastHashtags != null && hastHashtags.length > 0) {
                // nextInt(length) yields 0 to length-1, e.g. three hashtags give index 0, 1 or 2.
                hashTag = hastHashtags[random.nextInt(hastHashtags.length)];
            } else {
                hashTag = "#Allhailsymmetry";
            }

            return withMessage(hashTag);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps no longer close it, so the code that shows it must dismiss
        // it.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        setupWindowStyle();
        setFullSize();

        View view = inflater.inflate(R.layout.progress_dialog, container, false);

        // Without the argument, the layout's own text stays.
        if (getArguments() != null && getArguments().containsKey(KEY_HASHTAG)) {
            ((TextView) view.findViewById(R.id.text)).setText(getArguments().getString(KEY_HASHTAG));
        }

        LinearLayout views = (LinearLayout) view.findViewById(R.id.views);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) views.getLayoutParams();
        // The top margin comes from Range.getMin and the bottom from Range.getMax, and
        // requestLayout applies the changed params.
        params.setMargins(0, Range.getMin(), 0, Range.getMax());
        views.requestLayout();

        return view;
    }
}
