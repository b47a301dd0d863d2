package li.yapp.sdk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLRouter;
import li.yapp.sdk.event.YLCloseFreeLayoutDialogEvent;
import li.yapp.sdk.event.YLFreeLayoutClickEvent;
import li.yapp.sdk.model.YLRouteitem;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLGsonUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * A stamp card's prize page (a free-layout or Bio screen) over the card. A tap on one of its cells
 * closes it. Closing, by a cell or by Back, posts YLCloseFreeLayoutDialogEvent, cancelled when no
 * link was followed.
 */
public class YLFreeLayoutDialogFragment extends DialogFragment {
    private static final String TAG = YLFreeLayoutDialogFragment.class.getSimpleName();
    private final static String ARGS_LINK = "ARGS_LINK";

    /**
     * A dialog for the link, or null when the router shows it in neither a free-layout nor a Bio
     * screen.
     */
    @Nullable
    public static YLFreeLayoutDialogFragment newInstance(Context context, @Nullable YLLink link) {
        Class<?> screen = link == null ? null : YLRouter.getFragmentClass(context, link);
        if (screen != YLFreeLayoutFragment.class && screen != YLBioFragment.class) {
            return null;
        }
        Bundle args = new Bundle();
        args.putString(ARGS_LINK, YLGsonUtil.gson().toJson(link));

        YLFreeLayoutDialogFragment fragment = new YLFreeLayoutDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_free_layout, container, false);
        // The page is the screen the router shows for the link, added once.
        if (getChildFragmentManager().findFragmentById(R.id.content_fragment) == null) {
            YLRouteitem item = new YLRouteitem();
            item.link = YLGsonUtil.gson().fromJson(getArguments().getString(ARGS_LINK), YLLink.class);
            item.clss = YLRouter.getFragmentClass(getActivity(), item.link);
            getChildFragmentManager().beginTransaction().add(R.id.content_fragment, item.getFragment(new Bundle())).commit();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page's list measures no size of its own, so the dialog takes the whole window.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /** A cell was tapped. Its link, if it has one, is followed after this. */
    @Subscribe
    public void onEvent(YLFreeLayoutClickEvent event) {
        dismiss();
        EventBus.getDefault().post(new YLCloseFreeLayoutDialogEvent(event.isCancelled()));
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        EventBus.getDefault().post(new YLCloseFreeLayoutDialogEvent(true));
    }
}
