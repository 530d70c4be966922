/*
 * Implements a java.net CookieStore that keeps cookies in memory, grouped by host, and mirrors
 * each host's list into a private SharedPreferences file as a set of cookie strings keyed by the
 * host URI. The constructor rebuilds the in-memory map from that file. add and remove write
 * through to the file for the host they touch, and removeAll clears the file. Every public method
 * is synchronized on the store.
 */
package com.jalnovan.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferencesにCookieを永続化するためのカスタムCookieStore。
 */
public class CRMCookieStore implements CookieStore {

    /** Cookieを保存するマップ */
    private final Map<URI, List<HttpCookie>> map;
    /** SharedPreferences */
    private final SharedPreferences sharedPreferences;

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    @SuppressWarnings("unchecked")
    public CRMCookieStore(Context context) {
        this.map = new HashMap<>();
        this.sharedPreferences = context.getSharedPreferences("com.jalnovan.android.SHARED_PREFERENCE_FOR_COOKIE_FILE_KEY", Context.MODE_PRIVATE);

        // Each preference value is taken to be the Set of cookie strings written by add. The cast
        // fails for any other value type.
        Map<String, ?> pref = this.sharedPreferences.getAll();
        for (String uriStr : pref.keySet()) {
            List<HttpCookie> cookies = new ArrayList<>();
            for (String str : (Set<String>) pref.get(uriStr)) {
                // HttpCookie.parse can return more than one cookie for one header string, so all
                // of them are added.
                cookies.addAll(HttpCookie.parse(str));
            }
            try {
                // Stored keys are normalized again. A key that is not a valid URI is skipped
                // without notice.
                map.put(cookiesUri(new URI(uriStr)), cookies);
            } catch (Exception ignored) {}
        }

        Log.d("CRMCookieStore", "*** SharedPreference cookies (init):" + map);
    }

    /**
     * 指定されたCookieをストアに追加する。<br>
     * @param uri このCookieに対応するURI。<br>
     * @param cookie 追加対象のCookie。<br>
     * @throws NullPointerException cookieがnullの場合。<br>
     */
    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }

        // The scheme is forced to http and the port, path, query and fragment are dropped. All
        // cookies for one host therefore share one bucket, whatever the request scheme or path.
        uri = cookiesUri(uri);

        List<HttpCookie> cookies = map.get(uri);
        if (cookies == null) {
            cookies = new ArrayList<>();
            map.put(uri, cookies);
        } else {
            Iterator<HttpCookie> it = cookies.iterator();
            while (it.hasNext()) {
                HttpCookie ck = it.next();
                // A cookie is replaced by name only, so a cookie with the same name but a
                // different domain or path under the same host is also dropped.
                if (ck.getName().equals(cookie.getName())) {
                    it.remove();
                }
            }
        }

        cookies.add(cookie);

        // The host's whole current list is written back as one string set, replacing the stored
        // set for that key.
        SharedPreferences.Editor editor =this.sharedPreferences.edit();
        Set<String> set = new HashSet<String>();
        for (HttpCookie ck : cookies) {
            set.add(ck.toString());
        }
        editor.putStringSet(uri.toString(), set);
        editor.apply();

        Log.d("CRMCookieStore", "*** SharedPreference cookies (added):" + map);
    }

    /**
     * URIをホスト名のみのhttp URIに正規化して戻す。
     * 変換できない場合は、渡されたオリジナルURIを戻す。
     */
    private URI cookiesUri(URI uri) {
        if (uri == null) {
            return null;
        }
        try {
            return new URI("http", uri.getHost(), null, null);
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    /**
     * 指定されたURIに該当するCookieと、ドメインが一致する他のURIのCookieを戻す。期限切れのCookieは削除する。<br/>
     * @param uri 対象のURI。<br/>
     * @return 該当するCookieの変更不可リスト。<br/>
     * @throws NullPointerException uriがnullの場合。<br/>
     */
    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }

        // 戻りリスト
        List<HttpCookie> result = new ArrayList<>();

        // 登録URIからCookie取得
        uri = cookiesUri(uri);
        // Cookies from the exact host bucket come first. Expired ones are removed from memory
        // here, but not from the preferences file.
        List<HttpCookie> cookies = map.get(uri);
        if (cookies != null) {
            Iterator<HttpCookie> it = cookies.iterator();
            while (it.hasNext()) {
                HttpCookie ck = it.next();
                if (ck.hasExpired()) {
                    it.remove();
                } else {
                    result.add(ck);
                }
            }
        }

        // ドメインチェック
        for (Map.Entry<URI, List<HttpCookie>> entry : map.entrySet()) {
            if (uri.equals(entry.getKey())) {
                continue;
            }

            List<HttpCookie> lst = entry.getValue();
            Iterator<HttpCookie> it = lst.iterator();
            while (it.hasNext()) {
                HttpCookie ck = it.next();
                if (HttpCookie.domainMatches(ck.getDomain(), uri.getHost())) {
                    if (ck.hasExpired()) {
                        it.remove();
                    } else if (!result.contains(ck)) {
                        result.add(ck);
                    }
                }
            }
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * ストア内の全てのCookieを戻す。
     *
     * @return ストア内の全てのCookieのリスト。無い場合は空のリスト。決してnullにならない。
     */
    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> rt = new ArrayList<>();
        for (List<HttpCookie> lst : map.values()) {
            Iterator<HttpCookie> it = lst.iterator();
            while (it.hasNext()) {
                HttpCookie ck = it.next();
                if (ck.hasExpired()) {
                    it.remove();
                } else if (!rt.contains(ck)) {
                    rt.add(ck);
                }
            }
        }
        return Collections.unmodifiableList(rt);
    }

    /**
     * このストアに登録されたcookieURIリストを戻します。
     */
    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<URI>(map.keySet());
        // add with a null URI stores its cookies under a null key, because cookiesUri returns null
        // for null; that key is left out here.
        uris.remove(null); // nullのURIを除外
        return Collections.unmodifiableList(uris);
    }

    /**
     * 指定されたCookieをストアから取り除きます。
     */
    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }
        uri = cookiesUri(uri);

        List<HttpCookie> lst = map.get(cookiesUri(uri));
        if (lst != null) {
            SharedPreferences.Editor editor =this.sharedPreferences.edit();
            // The set returned by getStringSet is copied before editing, because the
            // SharedPreferences contract forbids modifying it. Removal matches on the cookie's
            // toString form.
            Set<String> set = new HashSet<String>(this.sharedPreferences.getStringSet(uri.toString(), new HashSet<String>()));
            set.remove(cookie.toString());
            editor.putStringSet(uri.toString(), set);
            editor.apply();

            boolean changed = lst.remove(cookie);

            Log.d("CRMCookieStore", "*** SharedPreference cookies (removed):" + map);

            return changed;
        } else {
            return false;
        }
    }

    /**
     * 存在する全てのCookieを削除します。
     */
    @Override
    public synchronized boolean removeAll() {
        boolean changed = !map.isEmpty();
        map.clear();

        SharedPreferences.Editor editor =this.sharedPreferences.edit();
        // This clears every key in this store's preferences file, not only the hosts currently in
        // the map.
        editor.clear();
        editor.apply();

        Log.d("CRMCookieStore", "*** SharedPreference cookies (all removed):" + map);

        return changed;
    }
}
