/*
 * Shows a single sign-on login page in a WebView and closes the screen once the server redirects
 * to its home page. Setup reads a SAML parameter and an app UUID from shared preferences and
 * builds the server URL from them. It then loads that URL with language, time-zone and user-agent
 * headers while a spinner stands in for the hidden WebView. The nested WebViewClient watches each
 * load: a URL ending in "/home/index" copies the WebView's cookies into the default java.net
 * cookie store and finishes. A URL containing the url_robotid string either launches an external
 * app through a URL scheme, asks the user first, or shows the page, depending on the
 * SPKEY_ROBOT_ID preference that saveUseRobotId writes.
 */
package com.jalnovan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.jalnovan.android.common.BaseActivity;
import com.jalnovan.android.common.CRMCookieStore;
import com.jalnovan.android.common.CRMDateTimeUtil;
import com.jalnovan.android.common.CRMSystemPropertyUtil;
import com.jalnovan.android.common.Util;
import com.victor.loading.rotate.RotateLoading;

import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * All setup happens in the initUI override; the lifecycle overrides below only call through to
 * BaseActivity.
 */
public class S00_01_SSOLoginActivity extends BaseActivity {
    /**
     * Server URL with saml2 and application_uuid query parameters, set in loadSSOLoginURL and
     * later sent to the external app as sso_begin_url.
     */
    private String initialUrl;

    private WebView webView;
    /**
     * Spinner shown in place of the WebView while the WebView is hidden.
     */
    private RotateLoading progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初期化メソッド
     */
    @Override
    protected void initUI() {
        super.initUI();

        //画面描画
        setContentView(R.layout.activity_00_01_sso_login);
        // These lookups must follow setContentView, since both views come from that layout.
        this.webView = findViewById(R.id.setting_webview);
        this.progress = findViewById(R.id.setting_loading);

        // Flags inherited from BaseActivity, set before the login page starts loading.
        shouldCancelBackgroundService = true;

        /* バージョンチェックを省略*/
        shouldSkipVersionCheck = true;

        // Runs last because it uses both webView and progress.
        loadSSOLoginURL();
    }

    @Override
    public void onBackPressed() {
        // Back does not step through WebView history; it always logs out.
        this.logout();
    }

    @Override
    protected void setActionBarLeftButton() {
        ImageButton buttonLeft = findViewById(R.id.common_action_bar_button_left);
        buttonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });
    }

    /**
     * Both preferences are trimmed, and an empty or whitespace-only value shows an alert and logs
     * out without loading anything.
     */
    private void loadSSOLoginURL() {
        SharedPreferences crmSP = CRMSystemPropertyUtil.getCRMSharedPreference();
        String samlParam = crmSP.getString("SPKEY_SAML_PARAM", "").trim();
        if (samlParam.length() == 0) {
            this.setAlertMessage(getString(R.string.sso_login_error_no_saml));
            this.logoutWithAlertMessage();
            return;
        }

        String appUUID = crmSP.getString("SPKEY_APP_UUID", "").trim();
        if (appUUID.length() == 0) {
            this.setAlertMessage(getString(R.string.sso_login_error_no_app_uuid));
            this.logoutWithAlertMessage();
            return;
        }

        // The client holds this activity only through a WeakReference, so the WebView does not
        // keep it from being collected.
        SSOWebViewClient webClient = new SSOWebViewClient(this);
        this.webView.setWebViewClient(webClient);

        WebSettings settings = this.webView.getSettings();
        settings.setUserAgentString(CRMSystemPropertyUtil.getUserAgent());
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        // Wide viewport with overview mode scales wide pages to fit the screen width.
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);

        // クッキーの保存処理を設定
        CookieHandler cookieHandler = CookieHandler.getDefault();
        // A CookieManager backed by CRMCookieStore is installed only when no default handler
        // exists, and SSOWebViewClient later casts the default to CookieManager.
        if (cookieHandler == null) {
            CookieStore cookieStore = new CRMCookieStore(this);
            CookieManager cookieManager = new CookieManager(cookieStore, null);
            CookieHandler.setDefault(cookieManager);
        }


        // These headers go with this first request only; pages the WebView loads afterwards do not
        // carry them.
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
        headers.put("Accept-Language", CRMSystemPropertyUtil.getLanguage().toString());
        headers.put("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
        headers.put("User-Agent", CRMSystemPropertyUtil.getUserAgent());

        // For a server URL S, the result is "S?saml2=P&application_uuid=U", with P and U appended
        // exactly as stored.
        initialUrl = CRMSystemPropertyUtil.createServerURLString(null);
        initialUrl += "?saml2=" + samlParam;
        initialUrl += "&application_uuid=" + appUUID;

        // キャッシュをクリア
        this.webView.clearCache(true);
        // Clearing the history makes this load the first entry of the WebView's history.
        this.webView.clearHistory();

        this.webView.loadUrl(initialUrl, headers);
        // The page stays hidden behind the spinner until onPageFinished decides to show it.
        this.showWebView(false);
    }

    /**
     * Web Viewの表示/非表示を設定します。
     * @param flag true: 表示、false: 非表示
     */
    private void showWebView(boolean flag) {
        // false hides the WebView and starts the spinner; true does the reverse, so spinner start
        // and stop always follow its visibility.
        if (flag == false) {
            this.webView.setVisibility(View.GONE);
            this.progress.setVisibility(View.VISIBLE);
            this.progress.start();
        } else {
            this.webView.setVisibility(View.VISIBLE);
            this.progress.setVisibility(View.GONE);
            this.progress.stop();
        }
    }

    // WebViewClient クラス
    private static class SSOWebViewClient extends WebViewClient {
        private final String TAG = this.getClass().getSimpleName();

        private WeakReference<S00_01_SSOLoginActivity> activity;

        SSOWebViewClient(S00_01_SSOLoginActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);

            Log.d(TAG, "*** onPageStarted:" + url);

            // "/home/index" の場合には、ログイン成功とみなす
            if (url.endsWith("/home/index")) {
                try {
                    // The host of this URI becomes each cookie's domain and the key under which
                    // the cookie is stored.
                    URI uri = new URI(url);
                    String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                    Log.d(TAG, "*** onPageStarted:cookies received");
                    // Splits each "; "-separated cookie at its first "=" to get the name and value,
                    // e.g. "SESSION=abc" gives name "SESSION" and value "abc". A null cookie string
                    // or a cookie with no "=" throws, and the catch handles it.
                    CookieHandler ch = CookieHandler.getDefault();
                    for (String pair : cookies.split(";")) {
                        String[] tokens = pair.trim().split("=", 2);
                        HttpCookie cookie = new HttpCookie(tokens[0], tokens[1]);
                        // Path "/" and version 0 make each cookie a Netscape-style cookie that
                        // covers the whole host.
                        cookie.setPath("/");
                        cookie.setVersion(0);
                        cookie.setDomain(uri.getHost());

                        ((CookieManager) ch).getCookieStore().add(uri, cookie);
                    }
                } catch (Exception e) {
                    // On any failure the screen shows an alert and logs out, and it is not
                    // finished as logged in.
                    Log.d(TAG, "*** onPageStarted: クッキーの保存に失敗");
                    activity.get().setAlertMessage(activity.get().getString(R.string.sso_login_error_failed));
                    activity.get().logoutWithAlertMessage();
                    return;
                }
                // The inherited flag is set before finish so BaseActivity can tell a successful
                // login from a logout.
                hasLoggedIn = true;
                activity.get().finish();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "*** onPageFinished:" + url);

            // Used below to tell pages on the app's own server from pages elsewhere.
            String servURLStr = CRMSystemPropertyUtil.createServerURLString(null);

            if (url.contains(activity.get().getString(R.string.url_robotid))) {
                // データ転送アプリへの転送画面を表示する
                int robotIdFlag = CRMSystemPropertyUtil.getCRMSharedPreference().
                        getInt("SPKEY_ROBOT_ID", -1);
                if (robotIdFlag == 1) {
                    // データ転送アプリを実行する
                    this.runRobotIdApp();
                } else if (robotIdFlag == -1) {
                    // 実行の可否をユーザー確認する
                    AlertDialog.Builder alert = new AlertDialog.Builder(activity.get());
                    // Not cancelable, so the user must pick one of the two buttons.
                    alert.setCancelable(false);
                    alert.setMessage(activity.get().getString(R.string.sso_login_alert_run_app));
                    alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // データ転送アプリ選択を覚えて、実行する
                            saveUseRobotId(1);
                            runRobotIdApp();
                        }
                    });
                    alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // データ転送アプリ不使用を覚えて、ログイン画面に戻す
                            saveUseRobotId(0);
                            activity.get().showWebView(true);
                        }
                    });

                    AlertDialog dlg = alert.create();
                    dlg.show();
                } else {
                    // A stored 0, or any other value but 1 and -1, just shows the page.
                    activity.get().showWebView(true);
                }
            } else if (!url.contains(servURLStr)) {
                activity.get().showWebView(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures end the login; failed subresources such as images are
            // ignored.
            if (request.isForMainFrame()) {
                super.onReceivedError(view, request, error);
                Log.d(TAG, "*** onReceivedError:" + error.getErrorCode());

                if (activity != null) {
                    if (activity.get() != null) {
                        activity.get().setAlertMessage(activity.get().getString(R.string.sso_login_error_failed));
                        activity.get().logoutWithAlertMessage();
                    }
                }
            }
        }

        /**
         * データ転送アプリを実行します。
         */
        private void runRobotIdApp() {
            String scheme = activity.get().getString(R.string.url_scheme_name) + "://" + activity.get().getString(R.string.url_scheme_function_home);
            String userAgent = CRMSystemPropertyUtil.getUserAgent();

            String url;
            try {
                Map<String, String> settings = new HashMap<>();
                Map<String, String> headers = new HashMap<>();
                // The user agent is added only when non-null, while the language and time-zone
                // headers are always added.
                if (userAgent != null) {
                    settings.put("user_agent_string", userAgent);
                    headers.put("User-Agent", userAgent);
                }
                headers.put("Jalnovan-Lang", CRMSystemPropertyUtil.getLanguage().toString());
                headers.put("Accept-Language", CRMSystemPropertyUtil.getLanguage().toString());
                headers.put("Jalnovan-TZ", CRMDateTimeUtil.getCurrentTimeZoneString());
                // The map holds two nested maps; it is turned into JSON and formatted into the
                // url_scheme_robotid string as its argument.
                Map<String, Object> encodeParams = new HashMap<>();
                encodeParams.put("sso_begin_url", activity.get().initialUrl);
                encodeParams.put("url_scheme", scheme);
                encodeParams.put("web_settings", settings);
                encodeParams.put("http_headers", headers);

                String jsonStr = Util.convertMapToJson(encodeParams);
                url = activity.get().getString(R.string.url_scheme_robotid, jsonStr);
            } catch (Exception e) {
                e.printStackTrace();
                activity.get().setAlertMessage(activity.get().getString(R.string.sso_login_error_not_created_params));
                activity.get().logoutWithAlertMessage();
                return;
            }

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK lets the external app start in its own task, and CLEAR_TOP clears
            // activities above it if it is already running.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse(url));

            try {
                // With no app to handle the URL, startActivity throws ActivityNotFoundException,
                // and the catch offers to open the store page instead.
                activity.get().startActivity(intent);
                try {
                    // Waits 500 ms on the calling thread before closing this screen.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                activity.get().finish();
            } catch (Exception ee) {
                ee.printStackTrace();
                this.activateGooglePlay();
            }
        }

        /**
         * 「データ転送アプリ」使用フラグをSPに保存します。
         * @param flag 1: 使用する、それ以外: 使用しない
         */
        private void saveUseRobotId(int flag) {
            // Any flag other than 1 is stored as 0; for example, saveUseRobotId(5) stores 0.
            int robotIdFlag = 0;
            if (flag == 1) {
                robotIdFlag = 1;
            }
            SharedPreferences crmSP = CRMSystemPropertyUtil.getCRMSharedPreference();
            SharedPreferences.Editor ed = crmSP.edit();
            ed.putInt("SPKEY_ROBOT_ID", robotIdFlag);
            // apply writes the preference in the background without returning a result.
            ed.apply();
        }

        /**
         * データ転送のためのアプリである「データ転送アプリ」が未インストールの場合は
         * Google Play を起動し、対象アプリのページを表示します。
         */
        private void activateGooglePlay() {
            // Google Playを開くかユーザー確認する
            AlertDialog.Builder alert = new AlertDialog.Builder(activity.get());
            // Not cancelable, so the user must choose between opening the store and going back to
            // the login page.
            alert.setCancelable(false);
            alert.setMessage(activity.get().getString(R.string.sso_login_alert_not_installed));
            alert.setPositiveButton(R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The market: URI needs a store app; if starting it throws, the https store
                    // page is opened instead.
                    try {
                        // マーケット(プレイストア)アプリへ遷移
                        activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.robotid.android")));
                    } catch (Exception eee) {
                        // ブラウザでプレイストアアプリページを表示
                        activity.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.robotid.android")));
                    } finally {
                        // 閉じる
                        activity.get().finish();
                    }
                }
            });

            // データ転送アプリ不使用を覚えて、ログイン画面に戻す
            alert.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // データ転送アプリ不使用を覚えて、ログイン画面に戻す
                    saveUseRobotId(0);
                    activity.get().showWebView(true);
                }
            });
            AlertDialog dlg = alert.create();
            dlg.show();
        }

    }
}
