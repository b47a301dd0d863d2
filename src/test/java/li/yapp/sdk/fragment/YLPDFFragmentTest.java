/*
 * Robolectric tests of the PDF screen, run against the local test server. A remote PDF is shown by
 * loading the bundled asset viewer, with the document's address URL-encoded as its file parameter,
 * and a load error switches the WebView to the bundled error page. A local file passed with the
 * delete flag is removed when the hosting activity is destroyed. The first test reaches the screen
 * through YLFavoriteFragmentTest.open, while the second builds the fragment by hand from an
 * argument Bundle so the flag can be set.
 */
package li.yapp.sdk.fragment;

import static li.yapp.sdk.HostRunner.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import java.io.File;
import java.net.URLEncoder;

import li.yapp.sdk.HostRunner;
import li.yapp.sdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class YLPDFFragmentTest {
    /**
     * Runs the local server at HostRunner.PORT for each test; the PDF address in the first test is
     * served from it.
     */
    @Rule
    public final HostRunner.Server server = new HostRunner.Server();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aPdfLinkShowsInTheBundledViewerAndAnErrorShowsTheErrorPage() throws Exception {
        String pdf = "http://127.0.0.1:" + HostRunner.PORT + "/asset/sample.pdf";
        Activity screen = YLFavoriteFragmentTest.open(app, HostRunner.activate("sampleapp"), pdf);
        WebView web = (WebView) screen.findViewById(R.id.webView);
        // The viewer URL carries the address in URLEncoder's UTF-8 form encoding, so the test
        // encodes it the same way for the strings to match.
        assertEquals("file:///android_asset/simpleviewer.html?file=" + URLEncoder.encode(pdf, "UTF-8"), web.getUrl());

        // Calls the error callback directly on the client the fragment installed, as if the load
        // had failed.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", pdf);
        assertEquals("file:///android_asset/error_page.html", web.getUrl());
    }

    @Test
    public void aLocalFileIsDeletedOnLeavingWhenTheScreenIsToldTo() throws Exception {
        HostRunner.activate("sampleapp");
        File file = File.createTempFile("document", ".pdf");
        Bundle args = new Bundle();
        // These argument keys must match the ones the fragment reads; deleteOnDestroy asks for the
        // file to go when the screen ends.
        args.putString("pdf_url", "file://" + file.getAbsolutePath());
        args.putBoolean("deleteOnDestroy", true);
        YLPDFFragment fragment = new YLPDFFragment();
        fragment.setArguments(args);
        // A plain support activity hosts the fragment so its lifecycle can be driven step by step;
        // commitNow attaches it synchronously, so getView works on the next line.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView web = (WebView) fragment.getView().findViewById(R.id.webView);
        // The WebView's URL is set asynchronously, so the test polls until it is there.
        waitUntil(() -> web.getUrl() != null);
        // endsWith leaves the viewer prefix out of the check, so only the encoded File.toURI form
        // of the file has to match.
        assertTrue(web.getUrl().endsWith(URLEncoder.encode(file.toURI().toString(), "UTF-8")));
        assertTrue(file.exists());

        // Pausing, stopping and destroying the host in that order ends the fragment's life; the
        // file must exist until then and be gone afterwards.
        host.pause().stop().destroy();
        assertFalse(file.exists());
    }
}
