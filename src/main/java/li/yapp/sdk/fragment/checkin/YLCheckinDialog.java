/*
 * Shows a borderless, untitled check-in dialog whose title, message and action text come from the
 * arguments Bundle that newInstance builds. onCreateDialog sets up the window and calls setupView,
 * which fills the two text views, wires the stamp button and loads a frame animation into the
 * completion image; onResume then starts that animation. Tapping the button passes the stored
 * action text to the completion listener, if one is set, and dismisses the dialog.
 */
package li.yapp.sdk.fragment.checkin;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import li.yapp.sdk.R;

public class YLCheckinDialog extends DialogFragment {
    private static final String TAG = YLCheckinDialog.class.getSimpleName();

    private final static String ARGS_TITLE = "ARGS_TITLE";
    private final static String ARGS_MESSAGE = "ARGS_MESSAGE";
    private final static String ARGS_ACTION = "ARGS_ACTION";

    /**
     * Read from the arguments in setupView and passed on by the button handler; it stays empty
     * until setupView runs, or when the argument is missing.
     */
    @Nullable
    private String actionText = "";

    private AnimationDrawable animationDrawable;

    @Nullable
    private OnCheckinCompletionListener completionListener = null;

    /**
     * Keeps the strings in the arguments Bundle, which the framework restores when it recreates
     * the fragment, unlike plain fields.
     */
    @NonNull
    public static final YLCheckinDialog newInstance(@NonNull String title, @NonNull String message, @NonNull String actionText) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);
        args.putString(ARGS_MESSAGE, message);
        args.putString(ARGS_ACTION, actionText);

        YLCheckinDialog fragment = new YLCheckinDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Without an activity, or below without a window, the framework's default dialog is
        // returned and setupView never runs.
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        dialog.setCanceledOnTouchOutside(false);

        // requestFeature has to come before setContentView, or the window throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(R.layout.dialog_checkin);

        setupView(dialog);

        return dialog;
    }

    private void setupView(@NonNull Dialog dialog) {
        Bundle args = getArguments();
        String title = "";
        String message = "";
        if (args != null) {
            title = args.getString(ARGS_TITLE, "");
            message = args.getString(ARGS_MESSAGE, "");
            actionText = args.getString(ARGS_ACTION, "");
        }

        TextView contentText = (TextView) dialog.findViewById(R.id.content_text);
        TextView subContentText = (TextView) dialog.findViewById(R.id.sub_content_text);
        Button getStampButton = (Button) dialog.findViewById(R.id.get_stamp_button);
        ImageView checkinCompletion = (ImageView) dialog.findViewById(R.id.checkin_completion);

        contentText.setText(title);
        subContentText.setText(message);
        getStampButton.setOnClickListener(getStampClickListener);
        checkinCompletion.setBackgroundResource(R.drawable.checkin_completion_animation);
        // The cast relies on the drawable resource set on the line above being an animation list.
        animationDrawable = (AnimationDrawable) checkinCompletion.getBackground();
    }

    /**
     * Notifies the listener first, then dismisses whether or not a listener was set.
     */
    private View.OnClickListener getStampClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (completionListener != null) {
                completionListener.onCheckinCompleted(actionText);
            }
            dismiss();
        }
    };

    public void setOnCheckinCompletionListener(@Nullable OnCheckinCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // animationDrawable was set by setupView during onCreateDialog, which runs before
        // onResume.
        animationDrawable.start();
    }

    public interface OnCheckinCompletionListener {
        void onCheckinCompleted(@Nullable String actionText);
    }
}
