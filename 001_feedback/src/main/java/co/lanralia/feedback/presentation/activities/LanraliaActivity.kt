/*
 * Shows a survey web page in a WebView, either full screen under a custom toolbar or inside a
 * bottom sheet dialog, depending on the view mode sent in the launching intent. onCreate reads the
 * intent extras and the shared MobileSdk and LanraliaSDK singletons and builds the base URL. It
 * then configures the WebView, installs the script bridge and clients, and calls load, which
 * appends trigger, language and response parameters before loading. Page postMessage events reach
 * native code through the "Android" bridge, and page file pickers are routed through
 * onActivityResult. Open and close states go to the manager's closeStatusActionListener, and the
 * static handler and runnable are cleared on pause and destroy.
 */
package co.lanralia.feedback.presentation.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import co.lanralia.feedback.R
import co.lanralia.feedback.data.helper.ActivityName
import co.lanralia.feedback.data.helper.LocaleHelper
import co.lanralia.feedback.data.helper.LoggerHelper
import co.lanralia.feedback.data.helper.LanraliaActions
import co.lanralia.feedback.data.helper.LanraliaSharedPrefHelper
import co.lanralia.feedback.data.helper.ViewMode
import co.lanralia.feedback.data.model.MobileSdk
import co.lanralia.feedback.data.model.Trigger
import co.lanralia.feedback.managers.LanraliaSDK

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class LanraliaActivity : AppCompatActivity() {
    private var mWebView: WebView? = null
    /**
     * Copied from MobileSdk.radius only when that value is set; stays 0 otherwise.
     */
    private var radius = 0
    private var lang: String? = null
    /**
     * Appended as is as the responses query parameter in load.
     */
    private var base64String: String? = null
    /**
     * Built in onCreate from the manager's feedbackUrl plus node_id, then extended in load; stays
     * null when MobileSdk or the feedback URL is missing, and then nothing is loaded.
     */
    private var url: String? = null
    private var trigger: Trigger? = null
    private var bottomSheetView: RelativeLayout? = null
    private var titleText: String? = null
    /**
     * Title values come from the extras: size defaults to 20f and color to Color.BLACK, while
     * style and background fall back to 0 when the key is absent, which gives a normal style and a
     * transparent background.
     */
    private var titleTextSize: Float? = null
    private var titleTextStyle: Int? = null
    private var titleTextColor: Int? = null
    private var titleBackgroundColor: Int? = null
    private var titleFontStyle: String? = null
    private var font: Typeface? = null
    private var defaultViewMode: ViewMode = ViewMode.DEFAULT
    /**
     * Holds the WebView file chooser callback from onShowFileChooser until onActivityResult
     * answers it; only one request is kept pending at a time.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var surveyCode: String? = null
    /**
     * When this is set and surveyCode is not blank, load records the survey as displayed.
     */
    private var displayOnceEnabled = false

    /**
     * The handler and runnable live in a companion object, so every instance of the activity
     * shares them; onPause removes the stored runnable, and onDestroy also nulls both.
     */
    class ActivityInstanceClass {
        companion object {
            var runnable: Runnable? = null
            var handler: Handler? = null
        }
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Resizes the window when the keyboard opens, so focused inputs in the page stay visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        try {
            // A window feature must be requested before any content is added; the call is wrapped
            // so that a failure is only logged.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        } catch (ex: Exception) {
            LoggerHelper.log(TAG, ex.message.toString())
        }
        // The mode is read before super.onCreate because the theme has to be set first; missing
        // extras give DEFAULT, and an id that parse cannot map also falls back to DEFAULT.
        val viewModeInt = intent.extras?.getInt("defaultViewMode") ?: ViewMode.DEFAULT.id
        val isBottomSheetMode = (ViewMode.parse(viewModeInt) ?: ViewMode.DEFAULT) != ViewMode.DEFAULT

        if (isBottomSheetMode) {
            setTheme(R.style.Lanralia_Theme_BottomSheet)
        } else {
            setTheme(R.style.Lanralia_Theme_Action_Bar_Transparent)
        }

        super.onCreate(savedInstanceState)

        trigger = Trigger.getInstance()
        // Without a manager there is no feedback URL or listener, so the activity closes at once.
        if (LanraliaSDK.manager == null) {
            finish()
            return
        }

        val extras = intent.extras
        if (extras != null) {
            // Each string field is overwritten only when its extra is present.
            if (extras.getString("lang") != null) lang = extras.getString("lang")
            if (extras.getString("base64String") != null) base64String = extras.getString("base64String")
            defaultViewMode = ViewMode.parse(extras.getInt("defaultViewMode")) ?: ViewMode.DEFAULT
            if (extras.getString("titleText") != null) titleText = extras.getString("titleText")
            titleTextSize = extras.getFloat("titleTextSize", 20f)
            titleTextStyle = extras.getInt("titleTextStyle")
            titleTextColor = extras.getInt("titleTextColor", Color.BLACK)
            titleBackgroundColor = extras.getInt("titleBackgroundColor")
            if (extras.getString("titleFontStyle") != null) titleFontStyle = extras.getString("titleFontStyle")
            if (extras.getString("code") != null) surveyCode = extras.getString("code")
            displayOnceEnabled = extras.getBoolean("displayOnce", false)
        }

        MobileSdk.getInstance()?.let {
            if (it.radius != null) radius = it.radius!!
            url = LanraliaSDK.manager?.feedbackUrl?.toUrl(it.nodeId!!, "node_id")
        }

        if (defaultViewMode == ViewMode.DEFAULT) {
            setContentView(R.layout.activity_lanralia)
            mWebView = findViewById(R.id.full_screen_web_view)
            setUpWebViewDefaults(mWebView!!)

            val toolbar = findViewById<Toolbar>(R.id.toolbar_default)
            setSupportActionBar(toolbar)
            val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title_default)
            toolbarTitle.text = titleText
            toolbarTitle.textSize = titleTextSize!!
            if (titleFontStyle != null) {
                // The font is loaded from the app's assets at the path in titleFontStyle; if it
                // stays null, setTypeface uses the default family with the given style.
                font = Typeface.createFromAsset(assets, titleFontStyle)
            }
            supportActionBar?.setBackgroundDrawable(ColorDrawable(titleBackgroundColor!!))
            toolbarTitle.setTypeface(font, titleTextStyle!!)
            toolbarTitle.setTextColor(titleTextColor!!)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            // A blank or missing title hides the whole toolbar, including the close button.
            if (titleText.isNullOrBlank()) {
                supportActionBar?.hide()
            }

            setupToolBar()

            // The handler is created only in full-screen mode.
            ActivityInstanceClass.handler = Handler(Looper.getMainLooper())

            initWebView()
            load()
        } else {
            // The bottom sheet mode reuses the same layout but hides its WebView and toolbar and
            // makes the window transparent, so only the dialog is seen.
            setContentView(R.layout.activity_lanralia)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val webView = findViewById<WebView>(R.id.full_screen_web_view)
            webView?.visibility = View.GONE
            val toolbar = findViewById<View>(R.id.toolbar_default)
            toolbar?.visibility = View.GONE

            val bottomSheetWebView = BottomSheetWebView(this, this, titleText, lang)
            bottomSheetWebView.mContext = this
            // mWebView is pointed at the dialog's WebView, so the setup, initWebView and load
            // calls below act on it.
            mWebView = bottomSheetWebView.webView

            setUpWebViewDefaults(mWebView!!)
            initWebView()
            load()

            if (titleFontStyle != null) {
                font = Typeface.createFromAsset(assets, titleFontStyle)
            }

            bottomSheetWebView.bottomSheetTitle(
                titleText, titleTextSize, titleTextStyle,
                titleTextColor, titleBackgroundColor, font
            )
            bottomSheetWebView.mBottomSheetDialog.show()
            bottomSheetWebView.webView.requestFocus()
        }

        // OPENED is reported after either branch has started loading.
        LanraliaSDK.manager?.closeStatusActionListener?.action(LanraliaActions.OPENED)
    }

    private fun setupToolBar() {
        val closeButton = findViewById<TextView>(R.id.closeButton)
        closeButton.setOnClickListener {
            LoggerHelper.log(TAG, "=== LANRALIA ACTIVITY CLOSE BUTTON CLICKED ===")
            LoggerHelper.log(TAG, "Close button clicked in LanraliaActivity, finishing activity")
            finish()
        }

        // The label is chosen by comparing the lowercased lang with the localized strings named
        // "en" and "tr"; any other language keeps the label from the layout.
        lang?.let {
            when (it.lowercase()) {
                LocaleHelper.getStringByName(this, "en") -> {
                    closeButton.text = LocaleHelper.getStringByName(this, "en_close")
                }

                LocaleHelper.getStringByName(this, "tr") -> {
                    closeButton.text = LocaleHelper.getStringByName(this, "tr_close")
                }
            }
        }

        MobileSdk.getInstance()?.mobileChannel?.run {
            primaryColor?.let {
                try {
                    // parseColor throws on a malformed color string; the error is caught and
                    // logged, and the button keeps its default color.
                    closeButton.setTextColor(Color.parseColor(it))
                } catch (ex: Exception) {
                    LoggerHelper.log(TAG, ex.message.toString())
                }
            }
        }
    }

    @SuppressLint("AddJavascriptInterface")
    private fun initWebView() {
        // Expose the native bridge to page scripts as "Android"
        mWebView?.addJavascriptInterface(WebAppInterface(this, mWebView!!), "Android")
        
        // Must run after setUpWebViewDefaults, because that method installs a plain WebViewClient
        // that this one replaces.
        mWebView?.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Inject JavaScript to listen for postMessage events
                LoggerHelper.log(TAG, "WebView page finished, setting up message listener")
                // Runs on every page finish and injects a script that adds a message listener to
                // the loaded page, forwarding each event's data as JSON to Android.receiveMessage.
                mWebView!!.loadUrl("javascript:(function() {" +
                        "console.log('Setting up message listener for Lanralia widget');" +
                        // Listen for message events from the widget
                        "window.addEventListener ('message', function(event) { " +
                        "console.log('Message received from widget:', event.data); " +
                        "Android.receiveMessage(JSON.stringify(event.data));" +
                        "});" +
                        "})()")
                LoggerHelper.log(TAG, "Message listener setup completed")
            }
        }

        mWebView?.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(cm: ConsoleMessage?) : Boolean {
                cm?.let { 
                    // Logs each page console message with its level, source and line.
                    LoggerHelper.log(TAG, "WebView Console: ${it.messageLevel()} - ${it.message()} at ${it.sourceId()}:${it.lineNumber()}")
                }
                return super.onConsoleMessage(cm)
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // A request that is still pending is answered with null, so it is closed before
                // the new callback is stored.
                if (mFilePathCallback != null) {
                    mFilePathCallback?.onReceiveValue(null)
                }
                mFilePathCallback = filePathCallback

                // Only images can be picked, one at a time; EXTRA_ALLOW_MULTIPLE exists from API
                // 18.
                val pickImageIntent = Intent(Intent.ACTION_GET_CONTENT)
                pickImageIntent.type = "image/*"
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    pickImageIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
                startActivityForResult(pickImageIntent, INPUT_FILE_REQUEST_CODE)
                // Returning true tells the WebView that the app handles the chooser and will call
                // the callback.
                return true
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Stays null when the pick is cancelled or returns no URI; null tells the page that no
        // file was chosen.
        var results: Array<Uri>? = null
        when (requestCode) {
            INPUT_FILE_REQUEST_CODE -> {
                // Without a pending callback, the result is passed to the default handling.
                if (mFilePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, data)
                    return
                }
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        data.data?.let {
                            results = arrayOf(it)
                        }
                    }
                }
                mFilePathCallback?.onReceiveValue(results)
                // Cleared so that the next chooser does not answer a callback a second time.
                mFilePathCallback = null
                return
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Builds a cache path named JPEG_ followed by the yyyyMMdd_HHmmss time and .jpg; only a
        // File object is created, not the file on disk.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_$timeStamp"
        return File(applicationContext.cacheDir.toString() + File.separator + imageFileName + ".jpg")
    }

    private fun load() {
        if (trigger != null) {
            if (!trigger!!.customerId.isNullOrBlank()) {
                // Parameters are joined with & because toUrl always leaves a query string with
                // node_id in the URL. Without a URL there is nothing to add them to.
                url = url?.plus("&creator_id=${trigger!!.customerId}")
            }
            if (!trigger!!.flowId.isNullOrBlank()) {
                url = url?.plus("&flow_id=${trigger!!.flowId}")
            }
        }

        if (lang != null) {
            url = url?.plus("&lang=$lang")
        }

        if (base64String != null) {
            url = url?.plus("&responses=$base64String")
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Either branch loads the URL only when it is non-null.
            url?.let { mWebView!!.loadUrl(it) }
        } else {
            url?.let { mWebView!!.loadUrl(it) }
        }

        // Mark as displayed if requested
        if (displayOnceEnabled && !surveyCode.isNullOrBlank()) {
            // Written as soon as loading is requested, not when the page finishes, and keyed by
            // the survey code.
            LanraliaSharedPrefHelper.writeDisplayOnce(surveyCode!!, true)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebViewDefaults(webView: WebView) {
        val settings = webView.settings
        // JavaScript is required for the bridge and the injected listener, and DOM and database
        // storage are there for page scripts; the wide viewport and overview mode fit the page to
        // the screen width.
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.domStorageEnabled = true
        // Prefixes the default user agent with LanraliaSDK on every request from this WebView.
        settings.userAgentString = "LanraliaSDK; ${settings.userAgentString}"

        // Enable pinch-to-zoom
        settings.builtInZoomControls = true
        // Allows pinch zoom without showing the on-screen zoom buttons.
        settings.displayZoomControls = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is turned on only for debuggable builds.
            WebView.setWebContentsDebuggingEnabled(
                (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )
        }
        // Acts on mWebView rather than the parameter; both callers assign mWebView before the
        // call, so they refer to the same view.
        mWebView!!.webViewClient = WebViewClient()
    }

    override fun onPause() {
        super.onPause()
        // Removes the pending runnable so that it does not run while the activity is paused.
        ActivityInstanceClass.handler?.let {
            ActivityInstanceClass.runnable?.let { runnable ->
                it.removeCallbacks(
                    runnable
                )
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LanraliaSDK.manager?.let { manager ->
            val status = ActivityName.action ?: LanraliaActions.OUTSIDE
            manager.closeStatusActionListener?.action(status)
        }

        bottomSheetView = null
        ActivityInstanceClass.handler?.let {
            ActivityInstanceClass.runnable?.let { runnable ->
                it.removeCallbacks(
                    runnable
                )
            }
        }
        // Clearing the shared fields leaves the next activity instance to start without this
        // instance's handler and runnable.
        ActivityInstanceClass.handler = null
        ActivityInstanceClass.runnable = null
    }

    private fun String.toUrl(param: String, paramKey: String): String {
        // Joins with "&" if the string already contains "?", otherwise with "?".
        return "${this}${if (this.any { ch: Char -> ch == '?' }) "&" else "?"}$paramKey=$param"
    }

    companion object {
        private const val TAG = "LanraliaActivity"
        /**
         * Matched in onActivityResult to pick out results from the image picker.
         */
        private const val INPUT_FILE_REQUEST_CODE = 1
    }
}
