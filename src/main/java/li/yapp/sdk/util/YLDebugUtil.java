/*
 * Debug helpers. They read a debug flag from resources, write and read text files in private
 * internal storage and in the app's external "debug" directory, and save a JPEG screenshot of an
 * activity's window. debugText builds a report from the activation code, API version, package
 * version and device build fields. The report also holds the JSON of the tab entry and link of the
 * fragment shown inside R.id.content, and recent logcat lines. Logcat runs the logcat command on
 * one thread while a second thread stops it once no line has arrived for over a second, then
 * returns the buffered lines.
 */
package li.yapp.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import li.yapp.sdk.R;
import li.yapp.sdk.config.YLActivationCodeManager;
import li.yapp.sdk.fragment.YLBaseFragment;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON;

public class YLDebugUtil {
    private static final String TAG = "YLDebugUtil";

    public static boolean isDebug(Context context) {
        return context.getResources().getBoolean(R.bool.debug);
    }

    /**
     * MODE_PRIVATE replaces any existing file of that name. The text is written in the platform
     * default charset, and errors are printed, not thrown.
     */
    public static void setContentToInternalStorage(Context context, String filename, String content) {
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * readLine drops the line breaks and the lines are joined with nothing between them, so "a\nb"
     * reads back as "ab". A missing or unreadable file gives an empty string.
     */
    public static String getContentToInternalStorage(Context context, String filename) {
        FileInputStream fileInputStream;
        try {
            fileInputStream = context.openFileInput(filename);

            BufferedReader reader = null;
            reader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            reader.close();

            String text = builder.toString();

            return text;
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The file goes under the app's external files "debug" directory. The finally block closes the
     * stream even when the write fails.
     */
    public static void setContentToExternalStorage(Context context, String filename, String content) {
        File file = new File(context.getExternalFilesDir("debug"), filename);

        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(file);
            try {
                fileOutputStream.write(content.getBytes());
            } finally {
                fileOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setContentToExternalStorage(Context context, Uri uri, String content) {
        // Each run of characters other than letters, digits, "_" and "-" becomes "_". For example,
        // host "a.b" and path "/v1/list" give "a_b__v1_list.txt".
        String filename = uri.getHost().replaceAll("[^0-9a-zA-Z_-]+", "_") + "_" + uri.getPath().replaceAll("[^0-9a-zA-Z_-]+", "_") + ".txt";

        setContentToExternalStorage(context, filename, content);
    }

    /**
     * スクリーンショットの保存
     **/
    public static File captureScreenshot(Activity activity) {
        File dir = null;
        File[] list = ContextCompat.getExternalCacheDirs(activity);
        if (list.length > 0) {
            dir = list[0];
        }
        else {
            return null;
        }

        Date now = new Date();
        CharSequence stamp = DateFormat.format("yyyy-MM-dd_hh-mm-ss", now);
        try {
            // image naming and path
            String mPath = dir.toString() + "/" + stamp + ".jpg";

            // create bitmap screen capture
            View v1 = activity.getWindow().getDecorView().getRootView();
            // The drawing cache supplies the window's pixels. Bitmap.createBitmap copies them
            // before the cache is switched off, since switching it off frees the cached bitmap.
            v1.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(v1.getDrawingCache());
            v1.setDrawingCacheEnabled(false);

            File imageFile = new File(mPath);

            FileOutputStream outputStream = new FileOutputStream(imageFile);
            // 100 is the highest JPEG quality, so the file is as large as the compressor makes it.
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            outputStream.flush();
            outputStream.close();

            return imageFile;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String debugText(FragmentActivity activity) {
        String applicationCode = YLActivationCodeManager.getInstance(activity).getActivationCode();
        int apiVersion = activity.getResources().getInteger(R.integer.api_version);

        String versionName = "";
        // Stays -1, and the version name stays empty, if the package lookup fails.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String entryString = "";
        String linkString = "";

        // The report reads the child fragment in R.id.content_fragment of the fragment in
        // R.id.content. If either is missing or the child is not a YLBaseFragment, the entry and
        // link sections stay empty.
        Fragment adminFragment = activity.getSupportFragmentManager().findFragmentById(R.id.content);
        if (adminFragment != null) {
            Fragment fragment = adminFragment.getChildFragmentManager().findFragmentById(R.id.content_fragment);

            if (fragment instanceof YLBaseFragment) {
                YLBaseFragment baseFragment = (YLBaseFragment) fragment;
                YLTabbarJSON.Entry entry = baseFragment.getTabbarEntry();
                YLLink link = baseFragment.getTabbarLink();

                entryString = YLGsonUtil.gson().toJson(entry);
                linkString = YLGsonUtil.gson().toJson(link);
            }
        }

        String logcatString = "";
        try {
            // The exception is thrown only so that printStackTrace writes a stack trace to
            // System.err, which Android sends to logcat. The read that follows then captures the
            // trace with the other lines.
            throw new Exception("Intentionally Exception to get logcat");
        } catch (Exception e) {
            e.printStackTrace();

            // 最大で300行取得
            try {
                List<String> logs = new Logcat().logcat(300);
                logcatString = TextUtils.join("\n", logs);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        String debugText = "";
        // Application Code
        debugText += "Application Code: " + applicationCode + "\n";
        // API Version
        debugText += "API Version: " + apiVersion + "\n";
        // Version Name
        debugText += "Version Name: " + versionName + "\n";
        // Version Code
        debugText += "Version Code: " + versionCode + "\n";
        // Build Variants
        debugText += "\n----- Build variants -----\n";
        debugText += "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT + "\n";
        debugText += "Build.DEVICE: " + Build.DEVICE + "\n";
        debugText += "Build.BRAND: " + Build.BRAND + "\n";
        debugText += "Build.MODEL: " + Build.MODEL + "\n";
        debugText += "Build.BOARD: " + Build.BOARD + "\n";
        debugText += "Build.MANUFACTURER: " + Build.MANUFACTURER + "\n";
        debugText += "Build.DISPLAY: " + Build.DISPLAY + "\n";
        // Entry
        debugText += "\n------ Entry JSON ------\n\n"  + entryString + "\n";
        // Link
        debugText += "\n------ Link JSON ------\n\n"  + linkString + "\n";
        // Logcat
        debugText += "------ Logcat ------\n\n" + logcatString;

        return debugText;
    }

    /**
     * lock guards stopRequested and lastReadTime, which both threads use. lines is guarded by its
     * own monitor. process is volatile because the manager thread destroys the process that the
     * writer thread started.
     */
    public static class Logcat {
        List<String> lines;
        Date lastReadTime;
        Object lock;
        boolean stopRequested;
        String marker;
        volatile Process process;

        public Logcat() {
            lines = new ArrayList<>();
            lastReadTime = new Date();
            lock = new Object();
            stopRequested = false;
            // The lines that contain this text are where logcat(max) splits the buffer.
            marker = "======== Temporary buffered line ======";
        }

        /**
         * Keeps up to 3000 lines.
         */
        public List<String> logcat() throws InterruptedException {
            return logcat(3000);
        }

        /**
         * Starts the reader and watcher threads and waits for both to end. It then returns the
         * buffer, or only its part from the second-to-last marker line. Throws
         * InterruptedException if the calling thread is interrupted while waiting.
         */
        public List<String> logcat(final int max) throws InterruptedException {
            final Thread writer = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        stopRequested = false;
                    }

                    BufferedReader reader = null;
                    try {
                        // "-v time" puts date and time before each line, and "*:V" keeps every tag
                        // at every level. Without "-d" logcat keeps streaming, so the read loop
                        // only ends through the manager thread or an empty line.
                        process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "*:V"});

                        reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                        String line;
                        while (true) {
                            synchronized (lock) {
                                // The flag is checked only between reads. A readLine that is
                                // already waiting ends when the logcat process is destroyed.
                                if (stopRequested) {
                                    break;
                                }
                            }

                            line = reader.readLine();
                            // An empty line also ends reading, the same as end of stream.
                            if (line == null || line.length() == 0) {
                                break;
                            }

                            synchronized (lines) {
                                // Once max lines are held, the oldest is dropped for each new one.
                                // With max 300, the 301st line pushes out the first.
                                if (lines.size() >= max) {
                                    lines.remove(0);
                                }

                                lines.add(line);
                            }

                            // This time is what the manager thread compares against to decide the
                            // stream has gone quiet.
                            synchronized (lock) {
                                lastReadTime = new Date();
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Runs however the loop ended, so the logcat process does not outlive the
                        // call.
                        if (process != null) {
                            process.destroy();
                        }
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
            });

            // Checks every millisecond until the writer thread has ended or reading has been quiet
            // too long.
            final Thread manager = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        synchronized (writer) {
                            if (writer == null || !writer.isAlive()) {
                                break;
                            }

                            synchronized (lock) {
                                long last = lastReadTime.getTime();
                                long now = new Date().getTime();

                                // 最後の読み込みから1秒以上経過したら停止
                                if (lastReadTime.getTime() + 1000 < new Date().getTime()) {
                                    synchronized (lock) {
                                        stopRequested = true;
                                    }
                                    if (process != null) {
                                        process.destroy();
                                    }

                                    break;
                                }
                            }
                        }

                        // Sleeps outside the locks, so the writer can update lastReadTime in
                        // between.
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            writer.start();
            manager.start();

            // どちらのスレッドも完了まで待つ
            writer.join();
            manager.join();

            // Collects the index of every line that contains the marker.
            List<Integer> split = new ArrayList<>();
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains(marker)) {
                    split.add(i);
                }
            }

            // With fewer than two markers, the whole buffer is returned as it is.
            if (split.size() < 2) {
                return lines;
            }

            int start = split.get(split.size() - 2);

            return lines.subList(start, lines.size() - 1);
        }
    }


}
