/*
 * Shows an untitled error dialog with a title and up to two buttons, all labelled from the
 * arguments Bundle that newInstance builds. onCreateDialog sets up the window and calls setupView,
 * which hides any button whose label is null or empty and attaches a wrapper listener to both
 * buttons. Each wrapper forwards the click to the listener given through the matching setter, when
 * one is set, and then dismisses the dialog.
 */
package li.yapp.sdk.fragment.checkin;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import li.yapp.sdk.R;

public class YLCheckinErrorDialog extends DialogFragment {
    private static final String TAG = YLCheckinErrorDialog.class.getSimpleName();

    private final static String ARGS_TITLE = "ARGS_TITLE";
    private final static String ARGS_POSITIVE_TEXT = "ARGS_POSITIVE_TEXT";
    private final static String ARGS_NEGATIVE_TEXT = "ARGS_NEGATIVE_TEXT";

    @Nullable
    private View.OnClickListener positiveClickListener = null;

    @Nullable
    private View.OnClickListener negativeClickListener = null;

    /**
     * A null or empty label hides that button; with both labels null only the title remains.
     */
    @NonNull
    public static YLCheckinErrorDialog newInstance(@NonNull String title, @Nullable String positiveButtonText, @Nullable String negativeButtonText) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_POSITIVE_TEXT, positiveButtonText);
        args.putString(ARGS_NEGATIVE_TEXT, negativeButtonText);

        YLCheckinErrorDialog fragment = new YLCheckinErrorDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Without an activity, or below without a window, the default framework dialog is returned
        // and the buttons are never wired.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        // Touches outside the dialog do not close it.
        dialog.setCanceledOnTouchOutside(false);

        // Must run before setContentView below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(R.layout.dialog_checkin_error);

        setupView(dialog);

        return dialog;
    }

    private void setupView(@NonNull Dialog dialog) {
        Bundle args = getArguments();
        String title = "";
        String positiveButtonText = "";
        String negativeButtonText = "";
        // Bundle.getString returns the empty default for a missing key and for a key stored with
        // null, so every value read here is non-null.
        if (args != null) {
            title = args.getString(ARGS_TITLE, "");
            positiveButtonText = args.getString(ARGS_POSITIVE_TEXT, "");
            negativeButtonText = args.getString(ARGS_NEGATIVE_TEXT, "");
        }

        TextView titleText = (TextView) dialog.findViewById(R.id.content_text);
        Button okButton = (Button) dialog.findViewById(R.id.positive_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.negative_button);
        titleText.setText(title);
        // Example: newInstance("Error", "Retry", null) shows Retry on the positive button, while
        // the negative button is GONE with its text cleared.
        if (TextUtils.isEmpty(positiveButtonText)) {
            okButton.setVisibility(View.GONE);
            okButton.setText("");
        } else {
            okButton.setVisibility(View.VISIBLE);
            okButton.setText(positiveButtonText);
        }
        // The wrapper is attached even when the button is hidden; a GONE view takes no taps.
        okButton.setOnClickListener(positiveButtonClickListener);

        if (TextUtils.isEmpty(negativeButtonText)) {
            cancelButton.setVisibility(View.GONE);
            cancelButton.setText("");
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(negativeButtonText);
        }
        cancelButton.setOnClickListener(negativeButtonClickListener);
    }

    /**
     * The wrappers read these fields at click time, so a listener set after the dialog is shown
     * still takes effect.
     */
    public void setOnPositiveClickListener(@Nullable View.OnClickListener listener) {
        positiveClickListener = listener;
    }

    public void setOnNegativeClickListener(@Nullable View.OnClickListener listener) {
        negativeClickListener = listener;
    }

    /**
     * Runs the caller's listener first and then always dismisses, so the listener cannot keep the
     * dialog open.
     */
    @Nullable
    private View.OnClickListener positiveButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (positiveClickListener != null) {
                positiveClickListener.onClick(v);
            }
            dismiss();
        }
    };

    @Nullable
    private View.OnClickListener negativeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (negativeClickListener != null) {
                negativeClickListener.onClick(v);
            }
            dismiss();
        }
    };
}
