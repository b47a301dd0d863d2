package li.yapp.sdk.fragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import li.yapp.sdk.R;
import li.yapp.sdk.model.gson.YLLink;
import li.yapp.sdk.util.YLGsonUtil;

public class YLPDFFragment extends YLBaseFragment
{
    final static String TAG = YLPDFFragment.class.getSimpleName();
    
    WebView webView;

    boolean deleteOnDestroy = false;
    File pdfFile;
    Disposable disposable;

    static String errorPageUrl = "file:///android_asset/error_page.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        if(arguments != null) {
            deleteOnDestroy = arguments.getBoolean("deleteOnDestroy", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_pdf, container, false);

        webView = (WebView) v.findViewById(R.id.webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        webView.setWebViewClient(new WebViewClient() {

            // This overload also reports failures of subresources. Only a main-frame failure swaps
            // in the error page, so a failing script or image does not replace the viewer.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                if (request.isForMainFrame()) {
                    view.loadUrl(errorPageUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                view.loadUrl(errorPageUrl);
            }
        });

        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        // Returning true marks each console message as handled, so page console output is dropped.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                return true;
            }
        });

        // Consuming long clicks stops the WebView's default long-press handling.
        webView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        /**
         * 引数からアセットを取得してViewに設定する
         */
        disposable = Observable.just(getArguments() != null ? getArguments() : new Bundle())
            .observeOn(Schedulers.io())
            .map(new Function<Bundle, String>() {
                @Override
                public String apply(Bundle bundle) {

                    YLLink itemYLLink = null;

                    if (bundle.containsKey("item_ylink")) {
                        String itemYLLinkValue = bundle.getString("item_ylink");
                        // A parsed link with a null _href makes isEmpty below throw, and that
                        // exception goes to the error consumer, which shows the no-data toast.
                        itemYLLink = YLGsonUtil.gson().fromJson(itemYLLinkValue, YLLink.class);
                    }

                    String pdfUrl = "";

                    if (itemYLLink != null) {
                        pdfUrl = itemYLLink._href;
                    }
                    // テキストとして渡される値を取得
                    else {
                        pdfUrl = bundle.getString("pdf_url", "");
                    }

                    if (pdfUrl.isEmpty() || !URLUtil.isValidUrl(pdfUrl)) {
                        return "";
                    }

                    if (pdfUrl.startsWith("file://")) {
                        pdfFile = new File(pdfUrl.replace("file://", ""));
                        pdfUrl = pdfFile.toURI().toString();
                    }

                    return pdfUrl;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {

                @Override
                public void accept(String url) {

                    try {
                        webView.loadUrl("file:///android_asset/simpleviewer.html?file=" + URLEncoder.encode(url, "UTF-8") );

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();

                    }

                }
            },
                new Consumer<Throwable>() {

                    @Override
                    public void accept(Throwable throwable) {

                        throwable.printStackTrace();
                        Toast.makeText(getActivity(), R.string.no_data_found, Toast.LENGTH_LONG).show();
                    }
                }
        );

        return v;
    }

    @Override
    public void onDestroyView() {
        // Disposing stops a result that is still pending from calling loadUrl on the WebView after
        // its view has been torn down.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(deleteOnDestroy && pdfFile != null) {

            if(!pdfFile.exists()) {
                return;
            }

            pdfFile.delete();

            pdfFile = null;
        }
    }
}
