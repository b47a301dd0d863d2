/*
 * Installs a zip package shipped in the app's assets into the app's files directory through native
 * code, keyed by package name and app version code. The three-argument installPackage reads the
 * app's version code, stores it in the static field and delegates. The four-argument form returns
 * early when native code reports that version already installed; otherwise it copies the asset to
 * a temporary file, passes it to performInstall and deletes it.
 */
package com.talnelix;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PackageManager
{
    public static int versionCode = 1;

    public static native boolean isPackageInstalled(String name, String sharedStoragePath, int versionCode);

    public static native void performInstall(String zipFileName, String extPath, String name, int versionCode);

    public static native void removeEntryFromPackageList(String packageName, String sharedStoragePath);

    public static void installPackage(Context context, String fileName, String name) throws IOException
    {
        int versionCode = 1;
        try
        {
            android.content.pm.PackageManager pm = context.getPackageManager();
            // If the app's own package cannot be found, the version falls back to 1, the same as
            // the field's default.
            android.content.pm.PackageInfo pi = pm.getPackageInfo(context.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
            versionCode = pi.versionCode;
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
            versionCode = 1;
        }

        PackageManager.versionCode = versionCode;
        installPackage(context, fileName, name, versionCode);
    }

    public static void installPackage(Context context, String fileName, String name, int versionCode) throws IOException
    {
        boolean alreadyInstalled = isPackageInstalled(name, context.getFilesDir().getAbsolutePath(), versionCode);

        if (alreadyInstalled)
        {
            return; // it's installed already, notheing to do
        }

        // Fixed temporary name, so each install overwrites the previous copy; it is deleted after
        // performInstall.
        File outFile = new File(context.getFilesDir().getAbsoluteFile() + "/insttmpfile");
        // openFd works only for assets stored uncompressed in the APK; it throws an IOException
        // otherwise, and also when the asset does not exist.
        AssetFileDescriptor afd = context.getAssets().openFd(fileName);

        if (afd != null)
        {
            // the package is in the assets directory
            FileInputStream inFIS = null;
            FileOutputStream outFOS = null;

            int b = 1024;
            byte[] buffer = new byte[b];

            inFIS = afd.createInputStream();
            try
            {
                outFOS = new FileOutputStream(outFile);

                // copy the data onto the temporary file
                int read = -1;
                // Copies in 1024-byte chunks until read returns -1 at end of stream, writing only
                // the bytes actually read.
                while ((read = inFIS.read(buffer)) != -1)
                {
                    outFOS.write(buffer, 0, read);
                }
            }
            finally
            {
                // The output file is closed here, before performInstall reads it.
                if (outFOS != null) outFOS.close();
                inFIS.close();
                afd.close();
            }

            performInstall(outFile.getAbsolutePath(), context.getFilesDir().getAbsolutePath(), name, versionCode);

            // Delete the temporary file
            outFile.delete();
        }
    }
}
