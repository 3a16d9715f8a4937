/*
 * Hosts the web book store in a WebView and sends its chapter links to native screens.
 * onCreateView binds the views and configures the WebView through setupWebView before anything
 * loads. It then either loads the store page or shows the no-network layout, and the refresh text
 * repeats that check. The WebViewClient intercepts every navigation and turns chapter links into a
 * Book opened in BookDetailActivity, while the search icon opens SearchActivity.
 */
package com.tellarix.qbxs.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellarix.qbxs.R;
import com.tellarix.qbxs.util.NetworkUtil;
import com.tellarix.qbxs.util.UrlUtil;
import com.tellarix.qbxs.model.my.Book;
import com.tellarix.qbxs.ui.activity.BookDetailActivity;
import com.tellarix.qbxs.ui.activity.SearchActivity;

import java.net.URLDecoder;

public class BookStoreFragment extends Fragment {
    private LinearLayout noNetLayout;
    private TextView refreshText;
    private ImageView searchButton;
    private WebView webView;

    /**
     * Chrome client handed to the WebView in setupWebView. JavaScript alerts get the default
     * handling. A request to show a custom full-screen view is ignored: the view is not attached
     * and the callback is not invoked.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so root attributes that depend on a parent's layout params
        // are not applied; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_bookstore, null);
        searchButton = (ImageView) view.findViewById(R.id.iv_search);
        webView = (WebView) view.findViewById(R.id.webView);
        noNetLayout = (LinearLayout) view.findViewById(R.id.layout_no_net);
        refreshText = (TextView) view.findViewById(R.id.tv_refresh);
        // Configuration must come before the first loadUrl below, so the link-intercepting client
        // and the JavaScript setting are already in place for the first page.
        setupWebView();
        // Network is checked once at creation; without it the page is not requested at all, and
        // the no-network layout with its refresh text is shown instead.
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            webView.loadUrl("http://h5.novel.example/");
        } else {
            noNetLayout.setVisibility(View.VISIBLE);
        }


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });
        // Refresh repeats the same check: with network it loads the store page and hides the
        // no-network layout, otherwise the layout stays visible so the user can tap again.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtil.isNetworkAvailable(getActivity())) {
                    webView.loadUrl("http://h5.novel.example/");
                    noNetLayout.setVisibility(View.GONE);
                } else {
                    noNetLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }

    /**
     * Applies all WebView settings and both clients; called once from onCreateView before any page
     * loads.
     */
    private void setupWebView() {
        webView.setWebChromeClient(webChromeClient);
        // Script runs for the store page, while pages loaded from file URLs get no access to other
        // file or universal origins.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        // LOAD_NO_CACHE makes every load and every refresh fetch the page from the network rather
        // than the cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setBlockNetworkImage(false);

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        /**
         * 缩放
         */
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);

        webView.setWebViewClient(new WebViewClient() {

            // Book chapter links open the native detail screen; any other navigation is blocked.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("info", url);
                // Only URLs with the chapter prefix are turned into a Book, built from the id,
                // status and category parameters; the category goes through URLDecoder, so a value
                // read as a%20b is stored as a b.
                if (url.startsWith("http://s1.novel.example/console/bookchapter")) {
                    Book book = new Book();
                    book.setId(UrlUtil.getUrlParam(url, "id"));
                    book.setStatus(UrlUtil.getUrlParam(url, "status"));
                    book.setCategory(URLDecoder.decode(UrlUtil.getUrlParam(url, "category")));
                    Intent intent = new Intent(getActivity(), BookDetailActivity.class);
                    // The Book travels under the extra key book, the same key TopFragment uses, so
                    // BookDetailActivity receives one shape of input from both screens.
                    intent.putExtra("book", book);
                    startActivity(intent);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Load errors are only printed; the no-network layout is not shown here, so a
                // failed page stays as the WebView renders it.
                System.out.println("web error");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Page completion is only printed; nothing in the fragment waits on it.
                System.out.println("web load end");
            }

        });
    }

}
