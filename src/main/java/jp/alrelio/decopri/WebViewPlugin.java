/*
 * Shows one WebView over the host activity inside a static FrameLayout, with every operation
 * posted to the UI thread. Init must come first: it stores the activity and builds the WebView
 * hidden. SetMargins, SetVisibility and LoadURL then act on that view, and Destroy removes it and
 * nulls it. Because each call goes through runOnUiThread, the work runs in call order after Init's
 * setup. Page events go to the "WebView" game object through reflected UnitySendMessage, with the
 * URL as the message.
 */
package jp.alrelio.decopri;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewPlugin
{
    public static final int _idWebView = 100;
    /**
     * Static, so the first Init adds it to the activity and every later instance puts its WebView
     * into the same layout.
     */
    private static FrameLayout layout = null;

    /**
     * Subclass that exposes the protected onScrollChanged, so the client can report a scroll to
     * the view's current position.
     */
    private class WebViewOnUnity extends WebView
    {
        public WebViewOnUnity( Context context ) { super(context); }
        public WebViewOnUnity( Context context, AttributeSet attrs ) { super(context, attrs); }
        public WebViewOnUnity( Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

        public void FixJellyBeanBug() { onScrollChanged( this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY() ); }
    }

    private WebViewOnUnity mWebView;
    private Activity unityActivity;

    /**
     * The last margins given to SetMargins; its UI-thread runnable reads them to pick the scaling
     * axis.
     */
    int _lastMarginLeft = 0;
    int _lastMarginTop = 0;
    int _lastMarginRight = 0;
    int _lastMarginBottom = 0;

    private class DecopriWebViewClient extends WebViewClient
    {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            super.onReceivedError(view, errorCode, description, failingUrl);

            CallUnityFunc( unityActivity, "WebView", "onReceivedError", failingUrl );
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);

            CallUnityFunc( unityActivity, "WebView", "onPageStarted", url );
        }

        /**
         * Returning true stops the WebView from navigating on its own; the URL is only reported,
         * and a page loads only through LoadURL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            CallUnityFunc( unityActivity, "WebView", "shouldOverrideUrlLoading", url );
            return true;
        }
        @Override
        public void onPageFinished(WebView view, String url)
        {
            CallUnityFunc( unityActivity, "WebView", "onPageFinished", url );

            // Covers API levels 16 through 18 inclusive.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                    Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2 )
            {
                // Force a scroll change so the WebView repaints itself
                mWebView.FixJellyBeanBug();
            }

        }

    };

    public void Init(Activity activity, String gameObject)
    {
        unityActivity = activity;
        unityActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                mWebView = new WebViewOnUnity( unityActivity );
                mWebView.setId( _idWebView );
                // Starts hidden and stays so until SetVisibility(true).
                mWebView.setVisibility( WebView.GONE );
                mWebView.setFocusable(true);
                mWebView.setFocusableInTouchMode(true);
                mWebView.setSoundEffectsEnabled(false);
                mWebView.setBackgroundColor( Color.BLACK );

                // Only the first Init creates and attaches the layout, so calling Init again does
                // not stack extra full-screen layers.
                if(layout == null)
                {
                    layout = new FrameLayout( unityActivity );
                    unityActivity.addContentView( layout,   new ViewGroup.LayoutParams(
                                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                                            ViewGroup.LayoutParams.MATCH_PARENT ) );

                    layout.setFocusable( true );
                    layout.setFocusableInTouchMode( true );

                }

                // Fills the layout for now; SetMargins later replaces these params.
                layout.addView( mWebView, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY ) );

                mWebView.setWebChromeClient( new WebChromeClient() );
                mWebView.setWebViewClient( new DecopriWebViewClient() );

                WebSettings webSettings = mWebView.getSettings();

                webSettings.setSupportZoom(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadWithOverviewMode(false);
                webSettings.setUseWideViewPort(false);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
                webSettings.setPluginState(WebSettings.PluginState.ON );
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setNeedInitialFocus( false );
                webSettings.setAppCacheEnabled( true );
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled( true );
                // The database path is the parent of the files directory plus "/databases/", so
                // "/data/data/pkg/files" gives "/data/data/pkg/databases/".
                webSettings.setDatabasePath(unityActivity.getFilesDir().getParent() + "/databases/");
            }
        } );
    }

    public void SetMargins( final int left,
                            final int top,
                            final int right,
                            final int bottom )
    {
        // Built on the calling thread and applied on the UI thread; the margins are in pixels.
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.
                LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY );

        this._lastMarginLeft = left;
        this._lastMarginTop = top;
        this._lastMarginRight = right;
        this._lastMarginBottom = bottom;

        params.setMargins( left, top, right, bottom );
        unityActivity.runOnUiThread( new Runnable() {
            public void run() {
                mWebView.setLayoutParams( params );

                float zoom;

                boolean isPortrait = false;

                // Any positive top or bottom margin selects width-based scaling; otherwise the
                // height is used.
                if(_lastMarginTop > 0 || _lastMarginBottom > 0) { isPortrait = true; }

                if(isPortrait){
                    int w = layout.getWidth();
                    // A layout width of 1080 gives 1080 / 640 * 100 = 168.75, and the height
                    // branch with 720 gives 150.
                    zoom = w / 640.f * 100;
                }else{
                    int h = layout.getHeight();
                    zoom = h / 480.f * 100;
                }

                // The cast truncates, so 168.75 becomes a scale of 168 percent.
                mWebView.setInitialScale( (int)zoom);
            }
        } );
    }

    public void SetVisibility(final boolean visibility)
    {
        unityActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if( visibility )
                {
                    mWebView.setVisibility( WebView.VISIBLE );
                    // The layout takes focus first, then the WebView, so the WebView ends up
                    // holding it.
                    layout.requestFocus();
                    mWebView.requestFocus();
                }
                else
                    mWebView.setVisibility( WebView.GONE );
            }
        } );
    }

    public void LoadURL(final String url)
    {
        unityActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl( url );
            }
        } );
    }

    public void Destroy()
    {
        unityActivity.runOnUiThread( new Runnable()
        {
            public void run()
            {
                // The null check makes a second Destroy do nothing; the shared layout stays
                // attached.
                if ( mWebView != null)
                {
                    layout.removeView( mWebView );
                    mWebView.destroy();
                    mWebView = null;
                }
            }
        });
    }


    /**
     * getDeclaredField searches only the activity's own class, not its superclasses, for
     * mUnityPlayer; UnitySendMessage is then looked up on that field's type. Any failure is logged
     * and swallowed.
     */
    static void CallUnityFunc( Activity activity, String GameObject, String method, String msg)
    {
        Log.i( "UnityPlugin", "Calling unity function");
        try
        {
            Field unityPlayerField = activity.getClass().getDeclaredField( "mUnityPlayer" );
            unityPlayerField.setAccessible( true );
            Class<?> unityPlayerCls = unityPlayerField.getType();
            Method unitySendMessage = unityPlayerCls.getDeclaredMethod( "UnitySendMessage", String.class, String.class, String.class );
            unitySendMessage.setAccessible( true );
            unitySendMessage.invoke( activity, GameObject, method, msg );
        }
        catch ( Exception e )
        {
            Log.e("UnityPlugin", e.getClass().toString() + "  " + e.getMessage());
        }
    }
}
