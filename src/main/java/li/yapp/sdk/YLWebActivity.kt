/*
 * Screen that shows a WebView. When it is created, it asks the application for tabbar JSON to
 * build and draw the navigation bar, then sets up the WebView and its back-key handling. On resume
 * it loads content only if nothing has been loaded yet, chosen by the intent's "type" extra. Pause
 * and resume are passed on to the WebView.
 */
package li.yapp.sdk

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import li.yapp.sdk.application.YLApplication
import li.yapp.sdk.model.gson.fragmented.YLTabbarJSON
import li.yapp.sdk.view.YLActionBar
import li.yapp.sdk.view.YLCustomView
import java.io.BufferedReader
import java.io.InputStreamReader

class YLWebActivity : YLActivity() {

    /*============================================================================================*/
    // Instance Property
    /*============================================================================================*/
    private lateinit var webView: WebView

    /*============================================================================================*/
    // Lifecycle
    /*============================================================================================*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout has to be set before findViewById below, or the webview lookup fails.
        setContentView(R.layout.activity_web)

        // tabbarJSONを取得して、ナビゲーションバーを設定する
        (this.application as YLApplication).getAndSetupTabbarJSON(object : YLApplication.OnRetrieveTabbarJSONListener {
            override fun onRetrieve(json: YLTabbarJSON) {
                // The listener may run after onCreate returns, so navigationBar is only set once
                // the JSON arrives.
                navigationBar = YLActionBar(this@YLWebActivity, json)
                navigationBar.draw()
            }
        })
        YLCustomView.customActivityView(this)

        webView = findViewById<View>(R.id.webview) as WebView
        webView.setInitialScale(100)
        webView.settings.builtInZoomControls = true
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true

        webView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Back is used only on key release and only when there is history. In every
                    // other case it returns false, so the key falls through to the default
                    // handling.
                    if (event.action == KeyEvent.ACTION_UP && webView.canGoBack()) {
                        webView.goBack()
                        return true
                    }
                }
                return false
            }

        })
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // A null URL means nothing is loaded yet, so returning from pause does not reload the
        // page.
        if (webView.url == null) {
            val extras = intent.extras
            if (extras != null) {
                // Bundle.getInt returns 0 when "type" is missing, which takes the empty else
                // branch and loads nothing.
                when (extras.getInt("type")) {
                    1 -> {
                        val body = StringBuilder()
                        // Closing with use frees the reader even if a read fails. An exception
                        // from opening the asset is not caught here.
                        BufferedReader(InputStreamReader(resources.assets.open("external_license.html"), "utf-8")).use { br ->
                            var line: String? = br.readLine()
                            while (line != null) {
                                body.append(line)
                                // readLine strips line endings, so each line gets '\n' added back.
                                body.append('\n')
                                line = br.readLine()
                            }
                        }
                        // With this base URL, relative references in the HTML resolve against the
                        // assets' webview folder.
                        webView.loadDataWithBaseURL("file:///android_asset/webview/",
                                body.toString(),
                                "text/html",
                                "utf-8",
                                null)
                    }

                    else -> {
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }
}
