/*
 * Shows a feedback web page in a WebView, either full screen under a styled toolbar or inside a
 * bottom-sheet dialog, depending on a view mode passed in the launching intent. onCreate reads
 * language, title styling and stored responses from intent extras and builds a base URL from the
 * SDK manager's feedback URL plus the MobileSdk node id. It then configures the WebView, wires the
 * JavaScript bridge, and calls load(), which appends the trigger, language and response parameters
 * before loading. Page messages and image picks for file inputs are passed back through the bridge
 * and through onActivityResult. The manager's close listener gets OPENED on creation and an action
 * on destroy.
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
import android.util.Log
import android.view.Window
import android.view.WindowManager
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
import java.util.Locale

class LanraliaActivity : AppCompatActivity() {


    /**
     * Set in onCreate from the feedback URL and node id, then extended by load(). Stays null when
     * there is no manager or feedback URL, and in that case nothing is loaded.
     */
    private var url: String? = null
    private var trigger: Trigger? = null
    private var lang: String? = null
    private var base64String: String? = null
    /**
     * Copied from MobileSdk.radius when that value is present; otherwise stays 0.
     */
    private var radius:Int = 0
    private var bottomSheetView: RelativeLayout? = null
    /**
     * Chooses the layout. DEFAULT gives the full-screen activity, and any other mode gives the
     * bottom-sheet dialog.
     */
    private var defaultViewMode: ViewMode = ViewMode.DEFAULT
    private var mWebView: WebView? = null

    companion object {
        private const val TAG = "LanraliaActivity"

        /**
         * Lets onActivityResult tell the image picker's result apart from any other result.
         */
        private const val INPUT_FILE_REQUEST_CODE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        
        // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the page's inputs stay
        // visible instead of being covered.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // requestWindowFeature must run before any content is added. A failure is only logged, and
        // creation goes on.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        } catch (e: Exception){
            LoggerHelper.log("LanraliaActivity" , e.message.toString())
        }
        trigger = Trigger.getInstance()

        // Without a manager there is no feedback URL and no listener. super.onCreate must still
        // run before finish(), because an Activity that skips it throws.
        if (LanraliaSDK.manager == null) {
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        intent.extras?.run {
            getString("lang")?.let {
                lang = it
            }
            getString("base64String")?.let {
                base64String = it
            }
            // getInt returns 0 when the extra is missing, and a null from ViewMode.parse falls
            // back to DEFAULT.
            defaultViewMode = ViewMode.parse(getInt("defaultViewMode")) ?: ViewMode.DEFAULT
            getString("titleText")?.let {
                titleText = it
            }
            // When these extras are missing, the size falls back to 20f and the color to opaque
            // black. The style and background color come out as 0.
            titleTextSize = getFloat("titleTextSize", 20f)
            titleTextStyle = getInt("titleTextStyle")
            titleTextColor = getInt("titleTextColor", 0xff000000.toInt())
            titleBackgroundColor = getInt("titleBackgroundColor")

            getString("titleFontStyle")?.let {
                titleFontStyle = it
            }

        }

        MobileSdk.getInstance()?.let { mobileSdk ->
            mobileSdk.run {
                mobileSdk.radius?.let {
                    this@LanraliaActivity.radius = it
                }
                val url = LanraliaSDK.manager?.feedbackUrl
                // toUrl appends node_id, which requires MobileSdk's nodeId to be set at this
                // point.
                val urlTo = if(LanraliaSDK.manager == null || url == null ) null else  toUrl(url!!, mobileSdk.nodeId!! , "node_id")

                (this@LanraliaActivity).url = urlTo
            }
        }

        if (defaultViewMode == ViewMode.DEFAULT) {
            // The theme is set before setContentView so that the layout inflates with it.
            setTheme(R.style.Lanralia_Theme_Action_Bar_Transparent)
            setContentView(R.layout.activity_lanralia)
            mWebView = findViewById(R.id.full_screen_web_view)
            setUpWebViewDefaults(mWebView!!)

            val mToolbar = findViewById<Toolbar>( R.id.toolbar_default)
            val mAppTitle = mToolbar.findViewById<TextView>(R.id.toolbar_title_default)

            setSupportActionBar(mToolbar)

            mAppTitle.text = titleText

            mAppTitle.setTextSize(titleTextSize!!)



            titleFontStyle?.let{
                font = Typeface.createFromAsset(assets, it)
            }

            supportActionBar?.apply {
                setBackgroundDrawable(ColorDrawable(titleBackgroundColor!!))
            }

            mAppTitle.setTypeface(font, titleTextStyle!!)
            mAppTitle.setTextColor(titleTextColor!!)
            supportActionBar?.setDisplayShowTitleEnabled(false)

            // A missing or blank title hides the whole action bar, so the close button inside the
            // toolbar is hidden too.
            if(titleText.isNullOrBlank()) supportActionBar?.hide()


            setupToolBar()

            // This main-looper handler is shared through ActivityInstanceClass so that onPause and
            // onDestroy can cancel its pending runnable.
            ActivityInstanceClass.handler = Handler(Looper.getMainLooper())

            // Initialize WebView with message listener
            initWebView()
            load()
        } else {
            // In the bottom-sheet branch the WebView comes from BottomSheetWebView's own view. The
            // title styling is applied after loading has started, and then the dialog is shown.
            bottomSheetView = findViewById(R.id.container)
            val bottomSheetWebView = BottomSheetWebView(this, this, titleText, lang)
            bottomSheetWebView.mContext = this
            mWebView = bottomSheetWebView.findViewById(R.id.webView)
            setUpWebViewDefaults(mWebView!!)
            initWebView()
            load()
            titleFontStyle?.let{
                font = Typeface.createFromAsset(assets, it)
            }

            bottomSheetWebView.bottomSheetTitle(titleText,titleTextSize, titleTextStyle, titleTextColor,titleBackgroundColor,font)

            bottomSheetWebView.mBottomSheetDialog.show()
        }
        // super.onCreate runs after requestWindowFeature and after the content is set up, in both
        // branches.
        super.onCreate(savedInstanceState)

        LanraliaSDK.manager?.closeStatusActionListener?.action(LanraliaActions.OPENED)
    }

    private fun setupToolBar() {
        val closeButton = findViewById<TextView>(R.id.closeButton)
        closeButton.setOnClickListener {
            LoggerHelper.log(TAG, "=== LANRALIA ACTIVITY CLOSE BUTTON CLICKED ===")
            LoggerHelper.log(TAG, "Close button clicked in LanraliaActivity, finishing activity")
            finish()
        }

        // The lowercased language is compared with the localized strings named "en" and "tr". Any
        // other language keeps the layout's default close text.
        lang?.let {
            it.lowercase(Locale.ROOT).apply {
                if(this == LocaleHelper.getStringByName(this@LanraliaActivity, "en")) {
                    closeButton.text = LocaleHelper.getStringByName(this@LanraliaActivity, "en_close")
                } else {
                    if(this == LocaleHelper.getStringByName(this@LanraliaActivity, "tr"))
                        closeButton.text = LocaleHelper.getStringByName(this@LanraliaActivity, "tr_close")
                }
            }
        }
        // Color.parseColor throws on a malformed color string. The error is logged, and the close
        // button keeps its default color.
        MobileSdk.getInstance()?.mobileChannel?.primaryColor?.let {
            try {
                closeButton.setTextColor(Color.parseColor(it))
            }
            catch (e:Exception){
                LoggerHelper.log("LanraliaActivity", e.message.toString())
            }
        }
    }

    private var titleText: String? = null
    private var titleTextSize: Float? = null
    private var titleTextStyle: Int? = null
    private var titleTextColor: Int? = null
    private var titleBackgroundColor: Int? = null
    private var titleFontStyle: String? = null
    private var font: Typeface? = null
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null


    /**
     * This must run after setUpWebViewDefaults, because it replaces the plain WebViewClient that
     * method installs.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun initWebView() {
        // Add JavaScript interface
        mWebView?.addJavascriptInterface(WebAppInterface(this, mWebView!!), "Android")
        
        // Set up message listener for window.postMessage
        mWebView?.webViewClient = object : android.webkit.WebViewClient() {
            // Runs after every finished page, so each loaded page gets its own message listener.
            // Each posted message is JSON-stringified and handed to receiveMessage on the
            // "Android" interface, which is WebAppInterface.
            override fun onPageFinished(view: android.webkit.WebView, url: String) {
                super.onPageFinished(view, url)
                LoggerHelper.log("LanraliaActivity", "WebView page finished, setting up message listener")
                // Inject JavaScript to listen for postMessage events
                mWebView!!.loadUrl("javascript:(function() {" +
                    "console.log('Setting up message listener for Lanralia widget');" +
                    "window.addEventListener ('message', function(event) { " +
                    "console.log('Message received from widget:', event.data); " +
                    "Android.receiveMessage(JSON.stringify(event.data));" +
                    "});" +
                    "})()")
                LoggerHelper.log("LanraliaActivity", "Message listener setup completed")
            }
        }
        
        // Log console messages and handle file selection
        mWebView?.webChromeClient = object : android.webkit.WebChromeClient() {
            // Returns the default result, so WebView's own console handling is kept as it is.
            override fun onConsoleMessage(cm: android.webkit.ConsoleMessage?): Boolean {
                cm?.let {
                    LoggerHelper.log("LanraliaActivity", "WebView Console: ${it.messageLevel()} - ${it.message()} at ${it.sourceId()}:${it.lineNumber()}")
                }
                return super.onConsoleMessage(cm)
            }

            // Any earlier callback that is still pending gets null first, so that request is
            // closed before a new one is stored. Returning true tells WebView that the app will
            // invoke the callback itself.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                // Cancel any pending callback
                mFilePathCallback?.onReceiveValue(null)

                // Assign the new value to filePathCallback
                mFilePathCallback = filePathCallback

                val pickImageIntent = Intent(Intent.ACTION_GET_CONTENT)
                    .apply {
                        type = "image/*"
                        // EXTRA_ALLOW_MULTIPLE exists from API 18 on. Here it is set to false, so
                        // the picker allows only one image.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false) // Allow single file selection
                        }
                    }

                // Start the file chooser
                this@LanraliaActivity.startActivityForResult(pickImageIntent, INPUT_FILE_REQUEST_CODE)
                return true
            }

        }
    }

    // Handle the result from the file chooser
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // results stays null on cancel, on an empty Intent or when there is no URI, and the page
        // reads that as no selection. The callback is cleared so that it is used only once.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            var results: Array<Uri>? = null
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    val uri: Uri? = data.data
                    if (uri != null) {
                        results = arrayOf(uri)
                    }
                }
            }
            mFilePathCallback?.onReceiveValue(results)
            mFilePathCallback = null
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    @SuppressLint("SimpleDateFormat")
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Builds a name of the form JPEG_yyyyMMdd_HHmmss.jpg in the app cache directory. The file
        // itself is not created here.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_$timeStamp"

        return File(applicationContext.cacheDir.toString() + File.separator + imageFileName + ".jpg")
    }

    /**
     * Uses "&" for every parameter because url already holds "?node_id=" from toUrl. For example,
     * base "b", node "n1", flow "f" and lang "en" give "b?node_id=n1&flow_id=f&lang=en". Each
     * value is encoded with Uri.encode, and blank customer or flow ids are skipped.
     */
    private fun load() {
        if (trigger != null) {
            trigger?.run {

                customerId?.let { cId ->
                    if (cId.isNotBlank()) {
                        this@LanraliaActivity.url = this@LanraliaActivity.url?.plus("&creator_id=" + Uri.encode(cId))
                    }
                }

                flowId?.let { fId ->
                    if (fId.isNotBlank()) {
                        this@LanraliaActivity.url = this@LanraliaActivity.url?.plus("&flow_id=" + Uri.encode(fId))
                    }
                }
            }
        }

        lang?.let { lang ->
            this@LanraliaActivity.url = this@LanraliaActivity.url?.plus("&lang=" + Uri.encode(lang))
        }

        base64String?.let { base64String ->
            this@LanraliaActivity.url = this@LanraliaActivity.url?.plus("&responses=" + Uri.encode(base64String))
        }



        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            url?.let { mWebView!!.loadUrl(it) }
        } else {
            url?.let { mWebView!!.loadUrl(it) }
        }

        // Marks the display as done in shared preferences once loading has been requested, whether
        // or not url was set.
        LanraliaSharedPrefHelper.writeDisplayOnce(true)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebViewDefaults(webView: WebView){

        Log.d(TAG, "setUpWebViewDefaults: A " + titleText)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.databaseEnabled = true
        // File access and DOM storage are switched on for the page inside this WebView.
        settings.allowFileAccess = true
        settings.domStorageEnabled = true

        val ua = settings.userAgentString
        val userAgentExtra = "LanraliaSDK; "
        // Prepends "LanraliaSDK; " to the default user agent, so requests from this WebView carry
        // that marker.
        settings.userAgentString = userAgentExtra + ua

        settings.builtInZoomControls = true
        settings.displayZoomControls = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the WebView is enabled only when the app is built as debuggable.
            WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        }

        // This uses mWebView and not the parameter, so callers must assign mWebView before calling
        // it. initWebView later replaces this client.
        mWebView!!.webViewClient = WebViewClient()
    }

    override fun onPause() {
        super.onPause()

        // Removes only the pending runnable here. The handler is kept in case the activity
        // resumes.
        ActivityInstanceClass.handler?.let { handler ->
            ActivityInstanceClass.runnable?.let { runnable ->
                handler.removeCallbacks(runnable)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reports the action stored in ActivityName, or OUTSIDE when none was stored.
        LanraliaSDK.manager?.closeStatusActionListener?.action(ActivityName.action ?: LanraliaActions.OUTSIDE)
        bottomSheetView = null


        // The static handler and runnable are cleared here, so a later instance starts without
        // stale references.
        ActivityInstanceClass.handler?.let { handler ->
            ActivityInstanceClass.runnable?.let { runnable ->
                handler.removeCallbacks(runnable)
            }
        }
        ActivityInstanceClass.handler = null
        ActivityInstanceClass.runnable = null
    }

    /**
     * Adds "?" or "&" depending on whether the URL already has a query. For example, "b" with "n1"
     * gives "b?node_id=n1", and "b?a=1" gives "b?a=1&node_id=n1".
     */
    private fun toUrl(url: String, param: String, paramKey: String) : String  {
        var localURl = url
        val encodedParam = Uri.encode(param)
        localURl += if(localURl.contains('?')) {
            "&" + paramKey + '=' + encodedParam
        } else "?" + paramKey + '=' + encodedParam
        return localURl
    }

    // Holds the handler and pending runnable removed when the activity pauses or is destroyed
    class ActivityInstanceClass {
        companion object {
            /**
             * A static slot shared by all instances. onPause and onDestroy remove it from the
             * handler, and onDestroy sets it to null.
             */
            var runnable: Runnable? = null
            /**
             * Assigned to a main-looper Handler in full-screen onCreate and set back to null in
             * onDestroy.
             */
            var handler: Handler? = null
        }
    }

}
