/*
 * Shows a dialog with a title and a cancel button while it checks the fine-location permission and
 * reports the outcome to an optional listener. onActivityCreated checks the permission: when it is
 * already granted the listener gets true at once, when there is no activity it gets false, and
 * otherwise a runtime request is started and nothing is reported yet. The framework later delivers
 * the user's answer to onRequestPermissionsResult, which reports it through the same listener. A
 * second listener is told whenever the dialog's view is destroyed.
 */
package li.yapp.sdk.fragment.checkin;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;

import li.yapp.sdk.R;

public class YLGPSDialog extends DialogFragment {
    private static final String TAG = YLGPSDialog.class.getSimpleName();
    private final static String ARGS_TITLE = "ARGS_TITLE";

    /**
     * Set to 1000 in the constructor; onRequestPermissionsResult only inspects deny results for
     * this code.
     */
    private final int requestCode;
    @Nullable
    private OnRequestPermissionListener requestPermissionListener;
    @Nullable
    private OnDialogCloseListener dialogCloseListener;

    /**
     * Listeners start null here and are not kept in the arguments, so an instance built by this
     * constructor reports to nobody until the setters are called.
     */
    public YLGPSDialog() {
        super();

        requestCode = 1000;
        requestPermissionListener = null;
        dialogCloseListener = null;
    }

    /**
     * REQUEST_PERMISSION means the answer comes later through onRequestPermissionsResult, so
     * onActivityCreated makes no callback for it.
     */
    public enum PermissionResult {
        RESULT_OK,
        RESULT_FAILED,
        REQUEST_PERMISSION
    }

    public interface OnRequestPermissionListener extends Serializable {
        void onRequestPermissionFinished(boolean isPermission);
    }

    public interface OnDialogCloseListener extends Serializable {
        void onDialogClosed();
    }

    @NonNull
    public static final YLGPSDialog newInstance(@Nullable String title) {
        Bundle args = new Bundle();
        args.putString(ARGS_TITLE, title);

        YLGPSDialog fragment = new YLGPSDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = new Dialog(activity);
        Window window = dialog.getWindow();
        if (window == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        dialog.setCanceledOnTouchOutside(false);

        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        dialog.setContentView(R.layout.dialog_gps);

        setupView(dialog);

        return dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starting from RESULT_FAILED makes a missing activity report false.
        PermissionResult result = PermissionResult.RESULT_FAILED;
        FragmentActivity activity = getActivity();
        if (activity != null) {
            int accessFineLocationCheckResult = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (accessFineLocationCheckResult != PackageManager.PERMISSION_GRANTED) {
                // 位置情報の権限をリクエストする
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                // The fragment's own requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult.
                result = PermissionResult.REQUEST_PERMISSION;
            } else {
                result = PermissionResult.RESULT_OK;
            }
        }

        // Example: already granted gives RESULT_OK and a call with true; no activity gives a call
        // with false; REQUEST_PERMISSION matches neither branch and makes no call.
        if (requestPermissionListener != null) {
            if (result == PermissionResult.RESULT_OK) {
                requestPermissionListener.onRequestPermissionFinished(true);
            } else if (result == PermissionResult.RESULT_FAILED) {
                requestPermissionListener.onRequestPermissionFinished(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // isGranted starts true only for a non-empty result array, and a PERMISSION_DENIED entry
        // under this dialog's request code clears it. An empty result array reports false; any
        // other request code with results reports true.
        boolean isGranted = grantResults.length > 0;
        // Example: under code 1000, {PERMISSION_GRANTED} reports true and {PERMISSION_GRANTED,
        // PERMISSION_DENIED} reports false.
        if (requestCode == this.requestCode) {
            for (int grantResultValue : grantResults) {
                if (grantResultValue == PackageManager.PERMISSION_DENIED) {
                    isGranted = false;
                }
            }
        }

        // Called for every result delivered to this fragment, whatever its request code.
        if (requestPermissionListener != null) {
            requestPermissionListener.onRequestPermissionFinished(isGranted);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Fires on every view teardown, not only after the cancel button.
        if (dialogCloseListener != null) {
            dialogCloseListener.onDialogClosed();
        }
    }

    private void setupView(@NonNull Dialog dialog) {
        Bundle args = getArguments();
        String title = "";
        if (args != null) {
            title = args.getString(ARGS_TITLE, "");
        }

        TextView contentText = (TextView) dialog.findViewById(R.id.content_text);
        contentText.setText(title);

        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelClickListener);
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only dismisses; the close listener is told from onDestroyView as the view is torn
            // down.
            dismiss();
        }
    };

    public void setOnRequestPermissionListener(@Nullable OnRequestPermissionListener listener) {
        requestPermissionListener = listener;
    }

    public void setOnDialogCloseListener(@Nullable OnDialogCloseListener listener) {
        dialogCloseListener = listener;
    }
}
