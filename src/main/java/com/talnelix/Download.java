/*
 * Runs one HTTP request on its own thread with a shared OkHttpClient and streams the response
 * body, 4096 bytes at a time, to a native object identified by a pointer. The native side receives
 * status codes 0 to 3 through setStatus, the expected length through setLength and each chunk
 * through supplyData. The constructor reports the starting status, the setters must be called
 * before start, and cancel detaches the pointer and stops the read loop.
 */
package com.talnelix;

import android.util.Log;

import java.io.InputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Download
{
    private static final OkHttpClient mClient        = new OkHttpClient();
    private static final int BUFFER_SIZE       = 4096;  // reading/writing buf
    /**
     * Native object handle. It is volatile because cancel zeroes it from another thread while the
     * worker keeps passing it to native calls.
     */
    private volatile long      mAndroidDownloadPtr = 0;
    private volatile boolean   mCancel             = false;
    private Thread    mThread             = null;
    private String    mUrl;
    private int       mTimeout;
    private String    mUserAgent          = null;
    private boolean   mIsPost             = false;
    private byte[]    mMethodBody         = null;

    private static final int DOWNLOAD_STARTING   = 0;
    private static final int DOWNLOAD_INPROGRESS = 1;
    private static final int DOWNLOAD_ERROR      = 2;
    private static final int DOWNLOAD_COMPLETE   = 3;

    private native void setLength     (long ptr, long length);
    public  native void setStatus     (long ptr, int  status);
    private native void supplyData    (long ptr, byte[] data, long length);


    private Runnable mWorker = new Runnable()
    {
        @Override
        public void run()
        {
            Response response = null;
            try
            {
                Request.Builder requestBuilder = new Request.Builder ()
                        .url (mUrl);

                if (mIsPost)
                {
                    // Besides the default GET, only POST is built, with the body sent as
                    // application/octet-stream.
                    requestBuilder.method("POST", RequestBody.create (MediaType.parse("application/octet-stream"), mMethodBody));
                }

                if (mUserAgent != null) requestBuilder.header ("User-Agent", mUserAgent);
                Request  request  = requestBuilder.build ();

                Call     call     = mClient.newCall(request);
                response = call.execute();

                Log.e ("OKH", "Request with protocol: " + response.protocol ().toString () + " : " + mUrl);

                // Any non-2xx response is reported as an error without reading the body.
                if (!response.isSuccessful ())
                {
                    onError();
                    return;
                }

                long length = response.body ().contentLength ();
                // An unknown length, which contentLength reports as -1, is passed to the native
                // side as 9999999.
                if (length < 0)     length = 9999999;

                setLength (mAndroidDownloadPtr, length);
                setStatus (mAndroidDownloadPtr, DOWNLOAD_INPROGRESS);

                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[BUFFER_SIZE];

                // The cancel flag is checked between reads, so a cancel takes effect once the read
                // in progress returns.
                while (!mCancel)
                {
                    int read = in.read(buffer, 0, BUFFER_SIZE);
                    if (read == -1)
                    {
                        break;
                    }

                    supplyData (mAndroidDownloadPtr, buffer, read);
                }

                // finished (evaluate if we stopped midway or got the whole file)
                if (mCancel)    setStatus (mAndroidDownloadPtr, DOWNLOAD_ERROR);
                else            setStatus (mAndroidDownloadPtr, DOWNLOAD_COMPLETE);
                in.close();
            }
            catch (Exception e)
            {
                onError ();
            }
            finally
            {
                if (response != null) response.close ();
            }
        }
    };


    /**
     * Reports the starting status at once on the caller's thread. The worker thread is created but
     * not started, so request options can still be set.
     */
    public Download (long androidDownloadPtr, int timeout, String url)
    {
        mAndroidDownloadPtr = androidDownloadPtr;
        mUrl     = url;
        mTimeout = timeout;

        setStatus (androidDownloadPtr, DOWNLOAD_STARTING);

        mThread = new Thread (mWorker);
    }


    public void setUserAgent (String agent)
    {
        mUserAgent = agent;
    }


    public void start()
    {
        mThread.start();
    }


    public void cancel()
    {
        // stop native from being updated once canceled
        mAndroidDownloadPtr = 0;
        mCancel             = true;
    }


    public void setIsPost (boolean isPost)
    {
        mIsPost = isPost;
    }


    public void setMethodBody (byte[] body)
    {
        mMethodBody = body;
    }


    /**
     * Uses the current pointer, so after cancel the error is sent with 0.
     */
    public void onError()
    {
        setStatus (mAndroidDownloadPtr, DOWNLOAD_ERROR);
    }
}
