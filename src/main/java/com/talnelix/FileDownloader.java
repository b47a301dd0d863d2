/*
 * Downloads a URL into a local file with HttpURLConnection, on a thread started by the
 * constructor. setStatus passes the status to the listener: 1 when data starts, 3 when the read
 * loop ends and 2 on any failure. Each chunk written triggers a progress update, onComplete runs
 * after status 3 or 2, and isFileError tells whether the failure was a FileNotFoundException.
 */
package com.talnelix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownloader
{
    private static final int BUFFER_SIZE       = 4096;  // reading/writing buf
    private Thread    mThread             = null;
    private volatile boolean mCancel      = false;
    protected String  mUrl                = null;
    private int       mTimeout            = 10;     // seconds
    /**
     * Divisor for getProgressPercent. It is replaced by the content length once known, or kept at
     * 9999999 when the server gives none.
     */
    private long      mLength             = 9999999;
    private String    mDestinationFilename= null;
    private long      mRead               = 0;
    private FileDownloaderListener mListener = null;
    private int       mStatus             = 0;
    private Runnable  mOnComplete         = null;
    private boolean   mIsFileError        = false;


    private Runnable mWorker = new Runnable()
    {
        @Override
        public void run()
        {
            OutputStream out = null;
            HttpURLConnection urlConnection = null;
            try
            {
                // The destination file is opened before connecting, so it is created even when the
                // request then fails.
                File file = new File(mDestinationFilename);
                out = new FileOutputStream (file);

                URL url = new URL (mUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect timeout is set, converted from seconds to milliseconds.
                urlConnection.setConnectTimeout(mTimeout * 1000);

                // Any code other than 200 is treated as a failure, including other 2xx codes.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    out.close();
                    onError();
                    return;
                }

                mLength = urlConnection.getContentLength();
                if (mLength < 0)     mLength = 9999999;

                setStatus (1);  // started download

                InputStream in = urlConnection.getInputStream();
                byte[] buffer = new byte[BUFFER_SIZE];

                while (!mCancel)
                {
                    int read = in.read(buffer, 0, BUFFER_SIZE);

                    if (read == -1)                 break;

                    // Each chunk is counted and written before the listener is told, so the
                    // reported percent matches the bytes already written.
                    mRead += read;
                    out.write (buffer, 0, read);

                    updateProgress ();
                }

                out.flush ();
                out.close ();

                setStatus (3);  // complete

                if (mOnComplete != null)    mOnComplete.run ();
                in.close ();
            }
            catch (FileNotFoundException e)
            {
                mIsFileError = true;
                onError ();
            }
            catch (Exception e)
            {
                mIsFileError = false;
                e.printStackTrace ();
                onError ();
            }
            finally
            {
                if (out != null)
                {
                    try { out.close (); } catch (IOException ignored) { }
                }
                if (urlConnection != null)  urlConnection.disconnect ();
            }
        }
    };


    /**
     * Starts the download immediately, so the listener and onComplete given here are in place
     * before any status is reported.
     */
    public FileDownloader (String url, String targetFile, FileDownloaderListener listener, Runnable onComplete)
    {
        mDestinationFilename = targetFile;
        mListener = listener;
        mOnComplete = onComplete;
        mUrl        = url;

        mThread = new Thread (mWorker);
        mThread.start();
    }


    public void setListener(FileDownloaderListener listener)
    {
        mListener = listener;
    }


    public void cancel()
    {
        mCancel             = true;
    }


    private void onError()
    {
        setStatus (2);
        if (mOnComplete != null)   mOnComplete.run ();
    }


    public boolean isFileError ()   { return mIsFileError; }


    public int getStatus()
    {
        return mStatus;
    }


    private void setStatus (int status)
    {
        mStatus = status;

        if (mListener != null)    mListener.onDownloadStatusChange (status, this);
    }


    public int getProgressPercent()
    {
        // Long arithmetic that multiplies before dividing: 2048 of 8192 bytes gives 204800 / 8192
        // = 25. With an unknown length the divisor is 9999999, so small files report a value near
        // 0.
        return (int)(100 *mRead/mLength);
    }


    private void updateProgress ()
    {
        if (mListener != null)  mListener.onProgressUpdate (getProgressPercent (), this);
    }
}
