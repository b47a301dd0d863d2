/*
 * Builds the two-entry share menu and the click handler that acts on it. Position 0 shares the
 * title and URL as text and, when an image URL is given, the image as a file through a system
 * chooser. Position 1 saves the image to the device media store and reports the result in an
 * alert. Both first pass through needsSharePermission, which ends the click when storage access is
 * not yet granted. Otherwise the handler then reports the clicked item's title to the optional
 * listener.
 */
package li.yapp.sdk.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import li.yapp.sdk.R;
import li.yapp.sdk.module.GlideApp;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.view.YLShareMenuAdapter;

public class YLShareItem {

    public int icon;
    public String title;

    /**
     * コンストラクタ
     *
     * @param icon  アイコン
     * @param title タイトル
     */
    public YLShareItem(int icon, String title) {
        this.icon = icon;
        this.title = title;
    }

    /**
     * 既定のシェアメニュー項目を生成して返却します。
     *
     * @param context Context
     * @return 既定のシェアメニュー項目
     */
    public static ArrayList<YLShareItem> defaultListItems(Context context) {
        // The order is part of the contract. defaultOnItemClickListener treats position 0 as share
        // and position 1 as save, so reordering here changes what each row does.
        ArrayList<YLShareItem> items = new ArrayList<>();
        YLShareItem share = new YLShareItem(R.drawable.action_share,
                context.getString(R.string.share_menu_other_app));
        YLShareItem wallPaper = new YLShareItem(R.drawable.action_camera,
                context.getString(R.string.share_menu_camera));
        items.add(share);
        items.add(wallPaper);
        return items;
    }

    /**
     * シェアメニュー項目のクリックリスナー
     */
    public interface OnShareItemClickListener {
        /**
         * クリックイベント
         *
         * @param parent     AdapterView
         * @param view       クリックされたView
         * @param position   選択位置
         * @param id         選択行ID
         * @param title      画面タイトル
         * @param clickLabel クリックされたテキスト
         */
        void onItemClick(AdapterView<?> parent, View view, int position, long id,
                         String title, String clickLabel);
    }

    /**
     * 既定のOnClickListenerを生成して返却します。
     *
     * @param activity       ホスト用Activity
     * @param title          タイトル
     * @param url            URL
     * @param imageUrl       画像URL
     * @param mimeType       MimeType
     * @param clickListener クリックリスナー
     * @return 既定のOnClickListener
     */
    public static AdapterView.OnItemClickListener defaultOnItemClickListener(
            final Activity activity,
            final String title, final String url,
            final String imageUrl, final String mimeType,
            final OnShareItemClickListener clickListener) {

        // Positions other than 0 and 1 do nothing except notify the listener.
        return new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //シェア先選択ダイアログ
                if (position == 0) {
                    // A true result means a request or an alert is already showing, so the click
                    // ends here and the listener below is not notified.
                    if (needsSharePermission(activity)) {
                        return;
                    }

                    // When both url and imageUrl are null, the share row does nothing beyond the
                    // listener call.
                    if (url != null || imageUrl != null) {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        if (imageUrl != null) {
                            // The image loads asynchronously, so the chooser opens later from this
                            // callback, after the click handler and the listener call have
                            // returned.
                            GlideApp.with(activity).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {

                                @Override
                                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                    if (url != null) {
                                        // When both a URL and an image are present, mimeType below
                                        // replaces this text type. The share then carries
                                        // EXTRA_TEXT and EXTRA_STREAM under the image type. With
                                        // only an image, no text is attached.
                                        intent.setType("text/plain");
                                        intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
                                    }

                                    if (imageUrl != null) {
                                        Uri uri = Uri.parse(imageUrl);
                                        String fileName = uri.getLastPathSegment();

                                        // 書き込み可能なフォルダに一時ファイルを生成する
                                        File tmpFile = YLStringUtil.getAvailableExternalPath(activity, fileName);
                                        try {
                                            // テンポラリファイルを書き出し。
                                            FileOutputStream fos = new FileOutputStream(tmpFile);
                                            ByteArrayOutputStream baos = new ByteArrayOutputStream();

                                            // The bitmap is re-encoded as JPEG at quality 100,
                                            // whatever mimeType says.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                            try {
                                                fos.write(baos.toByteArray());
                                            } finally {
                                                fos.close();
                                            }
                                            intent.setType(mimeType);
                                            // The read grant lets the receiving app open the
                                            // FileProvider URI. The authority string must match
                                            // the provider the app declares.
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            Uri tmpUri = FileProvider.getUriForFile(activity, activity.getString(R.string.fileProvider_authorities), tmpFile);
                                            intent.putExtra(Intent.EXTRA_STREAM, tmpUri);
                                        } catch (IOException e) {
                                            // On a write failure the user sees a toast and no
                                            // chooser opens.
                                            Toast.makeText(activity, R.string.no_data_found, Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_menu_title));
                                    activity.startActivity(chooser);
                                }
                            });
                        } else {
                            if (url != null) {
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
                                Intent chooser = Intent.createChooser(intent, activity.getString(R.string.share_menu_title));
                                activity.startActivity(chooser);
                            }
                        }
                    }
                }
                //端末に画像を保存
                else if (position == 1) {
                    if (needsSharePermission(activity)) {
                        return;
                    }

                    // Bitmapの取得
                    GlideApp.with(activity).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            //mediaStoreに登録
                            String mediaPath =
                                    MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, "", "");
                            // mediaPath is the content URI string that insertImage returns after
                            // storing the bitmap with an empty title and description, or null when
                            // storing fails. That value picks the message shown.
                            showWallPaperAlert(activity, mediaPath);
                        }
                    });

                }

                // Runs right after the click is handled, before any image load finishes. It fires
                // only when the row is in a ListView backed by YLShareMenuAdapter, and it reports
                // that adapter item's title as clickLabel.
                if (parent instanceof ListView) {
                    ListAdapter adapter = ((ListView) parent).getAdapter();
                    if (adapter instanceof YLShareMenuAdapter) {
                        YLShareItem target = ((YLShareMenuAdapter) adapter).getItem(position);
                        if (clickListener != null) {
                            clickListener.onItemClick(parent, view, position, id, title, target.title);
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns true when the caller must stop. That happens when a system request was just started,
     * or when no request was made but storage permission is still missing, in which case the alert
     * with its re-request button is shown. Example: after one denial the rationale is true, so
     * showPermissionDialog returns false, hasPermission is false and the alert appears. False
     * means storage access is already granted.
     */
    private static boolean needsSharePermission(Activity activity) {
        final YLRuntimePermission permission = new YLRuntimePermission(activity, YLRuntimePermission.TYPE_SHARE);

        if (permission.showPermissionDialog()) {
            //アプリがPermissionの表示を始めた場合
            return true;
        } else {
            if (!permission.hasPermission()) {
                //Permissionを持っていなかった場合
                permission.showPermissionAlert();
                return true;
            }
        }
        return false;
    }

    /**
     * Shows a non-cancelable notice whose only button closes it. A non-null mediaPath is inserted
     * into the image_saved message.
     */
    private static void showWallPaperAlert(Context context, String mediaPath) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.notification));
        if (mediaPath != null) {
            builder.setMessage(context.getString(R.string.image_saved, mediaPath));
        } else {
            builder.setMessage(context.getString(R.string.image_not_saved));
        }
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        builder.setPositiveButton(context.getString(R.string.close), listener);
        builder.setCancelable(false);
        builder.create().show();
    }
}
