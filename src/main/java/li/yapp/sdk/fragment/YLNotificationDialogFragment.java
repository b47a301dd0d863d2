/*
 * Shows one notification entry as a full-screen, title-less dialog with a transparent window
 * background. newInstance stores the entry as a JSON string in the fragment arguments, and
 * onCreateDialog parses it back to fill the title, summary and image, hiding any part that has no
 * data. onCreate must run before either click handler fires, because it injects the
 * requestCacheObservable that the redirect in the click-layer handler uses. Building the dialog
 * also cancels the system notification with id YLNotifier.NOTIFICATION_CLICK.
 */
package li.yapp.sdk.fragment;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import javax.inject.Inject;

import li.yapp.sdk.R;
import li.yapp.sdk.application.YLApplication;
import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.model.YLNotifier;
import li.yapp.sdk.model.YLRedirectConfig;
import li.yapp.sdk.model.gson.YLCategory;
import li.yapp.sdk.model.gson.YLContent;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLNotifyNotificationJSON;
import li.yapp.sdk.rx.request.RequestCacheObservable;
import li.yapp.sdk.support.YLGlideSupport;
import li.yapp.sdk.util.YLGsonUtil;
import li.yapp.sdk.util.YLImageUtil;

import okhttp3.OkHttpClient;

public class YLNotificationDialogFragment extends DialogFragment
{
    @Inject
    OkHttpClient client;
    @Inject
    RequestCacheObservable requestCacheObservable;

    /**
     * Starts false and is set to true in onCreateDialog once a title, summary or image has been
     * filled in.
     */
    boolean hasContent;

    /**
     * The entry is kept as a Gson JSON string under the "entry" key because fragment arguments
     * hold only bundle-compatible values, and they are kept when the fragment is re-created.
     */
    public static final YLNotificationDialogFragment newInstance(YLNotifyNotificationJSON.Entry entry) {

        Bundle arguments = new Bundle();
        arguments.putString("entry", YLGsonUtil.gson().toJson(entry));

        YLNotificationDialogFragment fragment = new YLNotificationDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState ) {
        // After the base call, the application component injects this fragment's fields and then
        // injects into the requestCacheObservable it just received. The second inject depends on
        // the first, and getActivity() must already be attached at this point.
        super.onCreate(savedInstanceState);

        ( (YLApplication) getActivity().getApplication() ).getApplicationComponent().inject(this);
        ( (YLApplication) getActivity().getApplication() ).getApplicationComponent().inject(requestCacheObservable);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The window settings come before setContentView below, because Android requires
        // requestFeature to be called before any content is added to a window.
        final Dialog dialog = new Dialog(getActivity());

        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Bundle arguments = getArguments();
        // This assumes the arguments were set by newInstance. Without the "entry" key the parse
        // has nothing to read and onCreateDialog cannot run.
        final YLNotifyNotificationJSON.Entry entry = YLGsonUtil.gson().fromJson(arguments.getString("entry"), YLNotifyNotificationJSON.Entry.class);

        dialog.setContentView(R.layout.dialog_notification);

        TextView titleText = (TextView)dialog.findViewById(R.id.titleText);
        TextView descriptionText = (TextView)dialog.findViewById(R.id.descriptionText);
        ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
        Button closeButton = (Button)dialog.findViewById(R.id.closeButton);
        LinearLayout clickLayer = (LinearLayout)dialog.findViewById(R.id.clickLayer);

        // Title and summary must be non-null, because isEmpty would throw on null. An empty string
        // hides the view with GONE, so it takes no space in the layout.
        if(!entry.title.isEmpty()) {
            titleText.setText(entry.title);

            hasContent = true;
        }
        else {
            titleText.setVisibility(View.GONE);
        }

        if(!entry.summary.isEmpty()) {
            descriptionText.setText(entry.summary);

            hasContent = true;
        }
        else {
            descriptionText.setVisibility(View.GONE);
        }

        if(entry.content != null) {

            YLContent content = entry.content;
            String uri = entry.content._src;

            if(uri != null && !uri.isEmpty()) {

                final Context context = dialog.getContext();

                YLImageUtil.Size imageSize = entry.getContentImageSize(context);

                // Without a known size no placeholder is set, and the view waits for Glide with
                // its default content.
                if(imageSize != null) {
                    /**
                     * 画像と同じサイズの透明Bitmapを先に設定しておく
                     */
                    Bitmap bitmap320x420 = Bitmap.createBitmap( imageSize.getWidth(), imageSize.getHeight(), Bitmap.Config.ALPHA_8);
                    imageView.setImageBitmap(bitmap320x420);
                }

                // The size is computed again and passed to the helper even when it is null. Either
                // way the image load starts right away, and the placeholder above only fills the
                // gap until it finishes.
                YLGlideSupport.with(context)
                        .fitCenter(imageView, uri, entry.getContentImageSize(context));

                hasContent = true;
            }
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        // Any tap on the click layer dismisses the dialog. When the entry has a URL link with a
        // non-empty _href, the tap first sends push-detail analytics (only while an activity is
        // attached) and then redirects using the link as a fake entry.
        clickLayer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View viw) {

                YLLink urlYLLink = entry.getUrlYLLink();

                // _href must be non-null here, because isEmpty is called on it.
                if(urlYLLink != null && !urlYLLink._href.isEmpty()) {

                    FragmentActivity activity = getActivity();

                    if(activity != null) {
                        YLAnalytics.sendEventPushDetail(activity, entry.summary, entry.updated);
                    }

                    YLRedirectConfig.from(getContext(), requestCacheObservable)
                            .fakeEntry(urlYLLink)
                            .redirect();
                }

                dismiss();
            }
        });

        // The close button dismisses the fragment's dialog only while one exists. Before that, it
        // sends push-close analytics if any category has the term "push".
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {

                Dialog dialogFragment = YLNotificationDialogFragment.this.getDialog();

                if (dialogFragment != null) {

                    boolean isPush = false;

                    for (YLCategory category : entry.category) {

                        // Each category's _term must be non-null, because equals is called on it.
                        // The loop keeps going after a match, which leaves the result the same.
                        if (category._term.equals("push")) {
                            isPush = true;
                        }
                    }

                    if (isPush) {

                        FragmentActivity activity = getActivity();

                        if(activity != null) {
                            YLAnalytics.sendEventPushClose(activity, entry.summary, entry.updated);
                        }
                    }

                    dialogFragment.dismiss();
                }
            }
        });

        // The status-bar notification is removed as soon as the dialog is built, so it is gone
        // whether the user taps the content or closes the dialog.
        NotificationManager manager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(YLNotifier.NOTIFICATION_CLICK);

        return dialog;
    }
}
