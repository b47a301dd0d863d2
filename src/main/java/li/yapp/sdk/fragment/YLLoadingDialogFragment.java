/*
 * Dialog fragment that shows a spinner ProgressDialog with a loading message. The dialog is built
 * once per fragment instance and returned again on later onCreateDialog calls, getDialog returns
 * the same object, and onDestroy drops it so a new instance builds a fresh one.
 */
package li.yapp.sdk.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import li.yapp.sdk.R;

public class YLLoadingDialogFragment extends DialogFragment {

    private static final String logTag = "YLLoadingDialogFragment";

    private ProgressDialog progressDialog;

    public static YLLoadingDialogFragment newInstance() {
        YLLoadingDialogFragment fragment = new YLLoadingDialogFragment();
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog that already exists is reused, so repeated onCreateDialog calls return the same
        // instance.
        if (progressDialog != null) return progressDialog;
        progressDialog = new ProgressDialog(getActivity(), 3);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

    @Override
    public Dialog getDialog() {
        return progressDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field means onCreateDialog builds a new dialog instead of reusing one tied
        // to the destroyed fragment.
        progressDialog = null;
    }

}
