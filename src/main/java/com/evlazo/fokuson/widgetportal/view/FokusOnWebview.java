package com.evlazo.fokuson.widgetportal.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The portal web view. It hands the page's file chooser requests and load errors to its
 * {@link OnFokusOnWebViewListener} and passes the picked file back to the page.
 */
public class FokusOnWebview extends WebView {
    private static final String TAG = FokusOnWebview.class.getSimpleName();
    private static final int REQUEST_CODE_FILE_CHOOSER = 4711;

    public interface OnFokusOnWebViewListener {
        /** The page asks for a file: start the intent for a result with the request code. */
        void fokusOnWebViewOpenFileChooser(int requestCode, Intent fileChooserIntent);

        /** The page failed to load: a WebViewClient error code or an HTTP status. */
        void fokusOnWebViewOnReceivedError(int errorCode, String failingUrl);
    }

    private OnFokusOnWebViewListener mOnFokusOnWebViewListener;
    private String mUploadableFileTypes = "*/*";
    private ValueCallback<Uri[]> mFilePathCallback;

    public FokusOnWebview(Context context) {
        super(context);
        init();
    }

    public FokusOnWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setWebViewClient(new FokusOnWebViewClient());
        setWebChromeClient(new FokusOnWebChromeClient());
    }

    /**
     * @param uploadableFileTypes the MIME types the file chooser offers, separated by "|"
     */
    public void setUploadableFileTypes(String uploadableFileTypes) {
        mUploadableFileTypes = uploadableFileTypes;
    }

    public void setOnFokusWebViewListener(OnFokusOnWebViewListener listener) {
        mOnFokusOnWebViewListener = listener;
    }

    public void removeOnFokusWebViewListener() {
        mOnFokusOnWebViewListener = null;
    }

    /**
     * Passes the file picked in the chooser (or none when cancelled) back to the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FILE_CHOOSER || mFilePathCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        mFilePathCallback.onReceiveValue(result);
        mFilePathCallback = null;
    }

    private class FokusOnWebChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            if (mOnFokusOnWebViewListener == null) {
                return false;
            }
            // A chooser still open is answered with nothing before the new one starts
            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);
            }
            mFilePathCallback = filePathCallback;

            String[] mimeTypes = mUploadableFileTypes.split("\\|");
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeTypes.length == 1 ? mimeTypes[0] : "*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            mOnFokusOnWebViewListener.fokusOnWebViewOpenFileChooser(REQUEST_CODE_FILE_CHOOSER, intent);
            return true;
        }
    }

    private class FokusOnWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "onReceivedError " + errorCode + " " + description + " " + failingUrl);
            if (mOnFokusOnWebViewListener != null) {
                mOnFokusOnWebViewListener.fokusOnWebViewOnReceivedError(errorCode, failingUrl);
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame() && mOnFokusOnWebViewListener != null) {
                Log.e(TAG, "onReceivedHttpError " + errorResponse.getStatusCode() + " " + request.getUrl());
                mOnFokusOnWebViewListener.fokusOnWebViewOnReceivedError(errorResponse.getStatusCode(), request.getUrl().toString());
            }
        }
    }
}
