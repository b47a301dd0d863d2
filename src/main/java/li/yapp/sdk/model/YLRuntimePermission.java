/*
 * Maps a permission type constant to the Android runtime permissions it needs, requests the ones
 * not yet granted, checks the grant results and shows follow-up alerts. The type number is also
 * the request code, so the host's permission-result callback gets the same number and can pass the
 * arrays to checkGranted on an instance of that type. A usual sequence is showPermissionDialog,
 * then checkGranted on the result, then showPermissionAlert when it returns false; that alert's
 * Close button calls forceShowPermissionDialog. Requests go through the activity field, while
 * hasPermission and the alerts use the context.
 */
package li.yapp.sdk.model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import li.yapp.sdk.R;

/**
 * Permission関連メソッドを集約するクラス
 */
public class YLRuntimePermission{

    /**
     * Each type constant is also passed to ActivityCompat.requestPermissions as the request code,
     * so the values must stay distinct.
     */
    public static final int TYPE_FINE_LOCATION = 100;
    public static final int TYPE_SHARE = 101;
    public static final int TYPE_WEBVIEW_DOWNLOAD = 102;
    public static final int TYPE_COUPON = 103;
    public static final int TYPE_MUSIC = 104;
    public static final int TYPE_WEBVIEW_UPLOAD = 105;

    /**
     * Only the Activity constructor sets this field, and both request methods pass it to
     * ActivityCompat, so build with that constructor before requesting.
     */
    private Activity activity;
    private Context context;
    private int requestCodeAndType;

    /**
     * Returns a new list for the type. An unknown type gives an empty list, and then every caller
     * returns false or does nothing. TYPE_WEBVIEW_UPLOAD is the only type with two entries.
     */
    private static List<String> whichPermission(int permissionType) {
        List<String> permissions = new ArrayList<>();
        switch( permissionType ) {
            case TYPE_FINE_LOCATION:
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                break;
            case TYPE_SHARE:
            case TYPE_WEBVIEW_DOWNLOAD:
            case TYPE_COUPON:
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                break;
            case TYPE_WEBVIEW_UPLOAD:
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissions.add(Manifest.permission.CAMERA);
                break;
            case TYPE_MUSIC:
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                break;
        }
        return permissions;
    }

    public YLRuntimePermission(Context context, int permissionType) {
        this.context = context;
        this.requestCodeAndType = permissionType;
    }

    public YLRuntimePermission(Activity activity, int permissionType) {
        this((Context) activity, permissionType);
        this.activity = activity;
    }

    /**
     * RunTimePermissionを行います
     * @return 要求が行われた場合はtrue、要求しなかった場合はfalse
     */
    public boolean showPermissionDialog() {
        return showPermissionDialog(false);
    }

    /**
     * RunTimePermissionを行います
     * @return 要求が行われた場合はtrue、要求しなかった場合はfalse
     * @param forceRequest 強制的にPermissionを要求する場合はtrue
     */
    public boolean showPermissionDialog(boolean forceRequest) {
        // Collects only the permissions to ask for. A true return means
        // ActivityCompat.requestPermissions was called, and the answer arrives later in the host's
        // callback.
        List<String> requestPermissions = new ArrayList<>();

        List<String> permission = whichPermission(requestCodeAndType);
        if(permission == null || permission.isEmpty()) {
            return false;
        }

        for(String permissionItem : permission) {
            //permissionが既にGrantedだったら要求しない
            if(ContextCompat.checkSelfPermission(activity, permissionItem) == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            //初回起動時はshouldShow...がfalseなのでPermission要求
            //再起動時に2回目以降はshouldShow...がtrueの場合Permission要求
            if( ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionItem) ) {
                // A true rationale means the user has denied this permission before, so a plain
                // call skips it and can return false while it is still missing. Example: for
                // TYPE_WEBVIEW_UPLOAD with storage granted and camera never asked, only CAMERA is
                // requested and the method returns true.
                if(forceRequest) {
                    requestPermissions.add(permissionItem);
                }
            } else {
                requestPermissions.add(permissionItem);
            }
        }
        if(requestPermissions.size() > 0) {
            String[] permissionArray = requestPermissions.toArray(new String[]{});

            ActivityCompat.requestPermissions(activity, permissionArray, requestCodeAndType);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows a notice for the storage types only; TYPE_FINE_LOCATION, TYPE_MUSIC and unknown types
     * show nothing. Its only button calls forceShowPermissionDialog, which asks again without
     * checking the rationale state.
     */
    public void showPermissionAlert() {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        switch( requestCodeAndType ) {
            case TYPE_SHARE:
            case TYPE_WEBVIEW_DOWNLOAD:
            case TYPE_WEBVIEW_UPLOAD:
                build.setTitle(context.getString(R.string.notification));
                build.setMessage(context.getString(R.string.not_found_storage_permission));
                build.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forceShowPermissionDialog();
                    }
                });
                // Because the dialog is not cancelable, the user can close it only through the
                // button, which starts the new request.
                build.setCancelable(false);
                build.create().show();
                break;
            case TYPE_COUPON:
                build.setTitle(context.getString(R.string.notification));
                build.setMessage(context.getString(R.string.not_found_storage_permission_coupon));
                build.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        forceShowPermissionDialog();
                    }
                });
                build.setCancelable(false);
                build.create().show();
                break;
        }
    }

    /**
     * Permissionがすべて許可されたかを調べる
     * @param permissions 内部で要求したパーミッションの配列
     * @param grantResult RequestPermissionの許可結果
     * @return すべて許可されている場合はtrue、一つでも拒否されたものがある場合はfalse
     */
    public boolean checkGranted( String[] permissions, int[] grantResult ) {
        // The permissions and grantResult arrays are parallel, so grantResult[i] belongs to
        // permissions[i].
        List<String> permission = whichPermission(requestCodeAndType);
        if(permission == null || permission.isEmpty()) {
            return false;
        }
        //同種のPermissionがすべて許可されているかを調べ、一つ拒否されているものがあればfalse
        List<String> permissionsList = Arrays.asList(permissions);
        for(String permissionItem : permission) {
            // A needed permission that is missing from the array counts as denied. Example: for
            // TYPE_WEBVIEW_UPLOAD with permissions holding only WRITE_EXTERNAL_STORAGE, CAMERA
            // gives index -1 and the method returns false.
            int index = permissionsList.indexOf(permissionItem);
            if(index == -1 || grantResult[index] == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a cancelable notice asking the user to start the download or upload again. It appears
     * only for the two webview types, and its button just closes the dialog.
     */
    public void beforePermissionGranted(){
        AlertDialog.Builder build;
        switch( requestCodeAndType ) {
            case TYPE_WEBVIEW_DOWNLOAD:
                build = new AlertDialog.Builder(context);
                build.setTitle(context.getString(R.string.notification));
                build.setMessage(context.getString(R.string.prompt_to_restart_download));
                build.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                build.setCancelable(true);
                build.create().show();
                break;
            case TYPE_WEBVIEW_UPLOAD:
                build = new AlertDialog.Builder(context);
                build.setTitle(context.getString(R.string.notification));
                build.setMessage(context.getString(R.string.prompt_to_restart_upload));
                build.setPositiveButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                build.setCancelable(true);
                build.create().show();
                break;
        }
    }

    /**
     * AuthorityをもっているかどうかをBooleanで返します。
     *
     * @return Permissionを持っている場合はtrue、持っていない場合はfalse
     */
    public boolean hasPermission() {
        // Uses context, so it works with either constructor. It returns true only when every
        // mapped permission is granted, and false for an unknown type.
        List<String> permission = whichPermission(requestCodeAndType);
        if(permission == null || permission.isEmpty()) {
            return false;
        }

        for(String permissionItem : permission) {
            if (ContextCompat.checkSelfPermission(context, permissionItem) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
    /**
     * 条件等を無視し、強制的にPermissionDialogを表示する
     */
    public void forceShowPermissionDialog() {
        // Requests every mapped permission, granted or not, with no rationale check. The alert's
        // Close button takes this path.
        List<String> permission = whichPermission(requestCodeAndType);
        if(permission == null || permission.isEmpty()) {
            return;
        }

        ActivityCompat.requestPermissions(activity, permission.toArray(new String[]{}), requestCodeAndType);
    }

}
