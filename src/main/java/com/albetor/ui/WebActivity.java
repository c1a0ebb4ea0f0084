package com.albetor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.KakaoJoinedLoader;
import com.albetor.somtodo.kakao.KakaoJoinedResult;
import com.albetor.somtodo.ui.widget.SomAlertDialog;
import com.albetor.somtodo.util.EdgeToEdgeUtil;

/**
 * Shows one web page. Extras: "url" (loaded at once when given; subclasses may call setUrl and
 * loadUrl instead), "title", "message" (shown once in a dialog over the page) and "chk_Joined".
 *
 * With "chk_Joined" the page is the Kakao account change: on leaving, the server is asked whether
 * the Kakao user now has an Albetor ID, and if so RESULT_OK carries it as "username".
 */
public class WebActivity extends BaseActionBarActivity {
    private WebView mWebView;
    private String mUrl;
    private boolean mChkJoined;
    private boolean mJoinedChecked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();
        setContentView(R.layout.activity_web);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        setBottomLabelAd();

        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this screen instead of the browser.
        mWebView.setWebViewClient(new WebViewClient());

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }

        String message = intent.getStringExtra("message");
        if (message != null && savedInstanceState == null) {
            new SomAlertDialog(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.positive, null)
                    .show();
        }

        mChkJoined = intent.getBooleanExtra("chk_Joined", false);

        String url = intent.getStringExtra("url");
        if (url != null) {
            setUrl(url);
            loadUrl();
        }
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void loadUrl() {
        mWebView.loadUrl(mUrl);
    }

    /**
     * With "chk_Joined" the first finish only starts the join check; its answer sets the result
     * and finishes for real.
     */
    @Override
    public void finish() {
        if (mChkJoined && !mJoinedChecked) {
            mJoinedChecked = true;
            LoaderManager.getInstance(this).restartLoader(0, null, mKakaoJoinedCallbacks).forceLoad();
            return;
        }
        super.finish();
    }

    private LoaderManager.LoaderCallbacks<KakaoJoinedResult> mKakaoJoinedCallbacks = new LoaderManager.LoaderCallbacks<KakaoJoinedResult>() {

        @Override
        public Loader<KakaoJoinedResult> onCreateLoader(int id, Bundle args) {
            return new KakaoJoinedLoader(getApplicationContext());
        }

        @Override
        public void onLoadFinished(Loader<KakaoJoinedResult> loader, KakaoJoinedResult result) {
            // A network error (null) or a user still without an ID leaves RESULT_CANCELED.
            if (result != null && result.isJoined()) {
                Intent data = new Intent();
                data.putExtra("username", result.getUserId());
                setResult(RESULT_OK, data);
            }
            finish();
        }

        @Override
        public void onLoaderReset(Loader<KakaoJoinedResult> loader) {
            mJoinedChecked = false;
        }
    };
}
