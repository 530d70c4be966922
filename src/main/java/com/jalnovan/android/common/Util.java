/*
 * Static helpers for Android screens and media. They cover null defaults for lists, strings and
 * numbers, JSON conversion with Gson, fitting and scaling text and images to a view or the screen
 * width, graying out disabled views, parsing color codes, naming photos, and reading a path, ID or
 * rotation for a MediaStore image URI. The class keeps no state and each method stands alone,
 * though several call nullToBlank. The color-resource and screen-scaling methods read resources
 * through CRMApplication.getContext(), so that context must be available before they are called.
 */
package com.jalnovan.android.common;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 共通Utilクラス。staticメソッドを定義します。
 */
public class Util {

    /**
     * Listを返します。
     * nullの場合、空のListを返します。
     * @param list 元リスト
     * @return listがnullの時は空のリスト、それ以外は引数listを返す
     */
    public static List<?> nullToEmptyList(List<?> list) {
        // A null list is replaced by the shared immutable Collections.EMPTY_LIST, so callers can
        // iterate without a null check but must not add to the result; a non-null list comes back
        // as the same instance.
        if (list == null) {
            return Collections.EMPTY_LIST;
        }
        return list;
    }

    /**
     * Listをジェネリクス型に合わせて返します
     * nullの場合、空のListを返します。
     * @param list 元のlist
     * @param <T>ジェネリクス型
     * @return listがnullの時は空のリスト、それ以外は引数listを返す
     */
    static public <T> List<T> nullToEmptyTypeList(List<T> list) {
        // Same rule as nullToEmptyList with the element type kept; adding to the result for a null
        // input throws UnsupportedOperationException because EMPTY_LIST is immutable.
        if (list == null) {
            return Collections.EMPTY_LIST;
        }
        return list;
    }

    /**
     * オブジェクトをNumberにキャストします。
     * 指定のオブジェクトがNumberクラスではない場合はdefalutValueを返します。
     * @param value オブジェクト
     * @param defalutValue 引数をNumberにキャスト出来ないときに返す値
     * @return Number値
     */
    static public Number toNumber(Object value, Number defalutValue) {
        // Both null and any non-Number fall back to defalutValue; a numeric String such as "12" is
        // not parsed and also gives the default.
        if (value == null) {
            return defalutValue;
        }
        if (value instanceof Number) {
            // The cast returns the same boxed object, so an Integer stays an Integer and a Double
            // stays a Double.
            return Number.class.cast(value);
        }else {
            return defalutValue;
        }
    }

    /**
     * オブジェクトをNumberにキャストします。
     * 指定のオブジェクトがNumberクラスではない場合はInteger.MIN_VALUEを返します。
     * @param value オブジェクト
     * @return Number値
     */
    static public Number toNumber(Object value) {
        // Integer.MIN_VALUE serves as the "not a number" marker, so callers compare against it
        // rather than against null.
        return Util.toNumber(value, Integer.MIN_VALUE);
    }

    /**
     * Map<String, Object>をJSON文字列(String)に変換します。
     * @param map 変換するMapオブジェクト
     * @return 変換後のJSON文字列
     */
    static public String convertMapToJson(Map<String, ?> map) {
        // Uses Gson's default settings, under which entries whose value is null are left out of
        // the JSON.
        Gson gson = new Gson();
        String json = gson.toJson(map);

        return json;
    }
    /**
     * JSON文字列(String)をMap<String, ?>に変換します。
     * @param json 変換するJSON文字列
     * @return map変換後のmap
     */
    static public Map<String, ?> convertJsonToMap(String json) {
        Gson gson = new Gson();
        // With raw Map.class Gson chooses the value types: objects become maps, arrays become
        // lists and every JSON number becomes a Double, so an id of 5 comes back as 5.0 and can be
        // read through toNumber; a null json string gives null.
        Map map = gson.fromJson(json, Map.class);

        return map;
    }

    /**
     * 区切り文字で複数個の文字列をまとめる
     * @param ary 複数文字列の配列
     * @param delimiter 区切り文字
     * @return 複数の文字列を結合したもの
     */
    static public String joinStrings(String[] ary, String delimiter) {
        // A null or empty array gives "".
        if (ary == null || ary.length == 0)
            return "";

        // A null delimiter joins the parts with nothing between them.
        if (delimiter == null)
            delimiter = "";

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < ary.length; i++) {
            // Null and empty elements are skipped, so delimiters never double up: {"a", "", null,
            // "b"} joined with "," gives "a,b".
            if (ary[i] == null || !(ary[i].length() > 0)) {
                continue;
            }
            // The delimiter is only added once something is already in the result, so none appears
            // at the start.
            if (result.length() > 0) {
                result.append(delimiter);
            }
            result.append(ary[i]);
        }

        return result.toString();
    }

    /**
     * 下線を引いた文字列を返す
     * @param text
     * @return Spannable
     */
    static public SpannableString getUnderlinedText(String text) {
        // Null becomes "", which gives a span over zero characters.
        if (text == null) {
            text = "";
        }

        SpannableString underlinedText = new SpannableString(text);
        underlinedText.setSpan(new UnderlineSpan() , 0, text.length(), 0 );

        return underlinedText;
    }

    /**
     * ボタン幅にあわせ、その収まるフォントサイズ・テキストをセットする
     * @param text
     * @param button
     */
    static public void setFitButtonText(String text, Button button) {
        // For blank text or a null button nothing changes, and the button keeps its current text
        // and size.
        if (nullToBlank(text).length() == 0 || button == null) {
            return;
        }

        Paint paint = button.getPaint();
        // Width is the view width minus horizontal padding; before layout it is 0, and the loop
        // below then shrinks the font all the way to 1px.
        int width = button.getWidth() - (button.getPaddingLeft() + button.getPaddingRight());
        float fontSize = button.getTextSize();

        // Shrinks 1px at a time, measuring with the button's own Paint, until the text fits or the
        // size reaches 1px. Example: 40px text measuring 220px in a 200px box steps to 39, 38 and
        // so on until measureText is at most 200.
        while (paint.measureText(text) > width && fontSize > 1.0f) {
            paint.setTextSize(--fontSize);
        }

        // The unit is raw pixels because getTextSize and the loop both work in pixels; passing sp
        // here would scale the size a second time.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        button.setText(text);
    }

    /**
     * ラベル幅にあわせ、その収まるフォントサイズ・テキストをセットする
     * @param text
     * @param label
     */
    static public void setFitLabelText(String text, TextView label) {
        // Same algorithm as setFitButtonText, applied to any TextView, with the same dependence on
        // the view having been laid out.
        if (nullToBlank(text).length() == 0 || label == null) {
            return;
        }

        Paint paint = label.getPaint();
        int width = label.getWidth() - (label.getPaddingLeft() + label.getPaddingRight());
        float fontSize = label.getTextSize();

        while (paint.measureText(text) > width && fontSize > 1.0f) {
            paint.setTextSize(--fontSize);
        }

        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        label.setText(text);
    }

    /**
     * ボタンの有効化、無効化およびそれに合わせたグレー表示を行う
     * @param enabled
     * @param button
     */
    static public void setEnabled(View button, boolean enabled) {
        if (button == null) {
            return;
        }

        if (enabled) {
            button.setEnabled(true);
            if (button.getBackground() != null) {
                // The drawable is rebuilt from its ConstantState and mutated, so the filter change
                // affects only this view and not others sharing the same drawable resource.
                Drawable enabledDrawable = button.getBackground().getConstantState().newDrawable().mutate();
                // Clearing the filter removes a gray tint left by an earlier call with enabled
                // false.
                enabledDrawable.clearColorFilter();
                button.setBackground(enabledDrawable);
            }
            else if (button instanceof ImageView) {
                ImageView img = (ImageView)button;
                if (img.getDrawable() != null) {
                    Drawable enabledDrawable = img.getDrawable().getConstantState().newDrawable().mutate();
                    enabledDrawable.clearColorFilter();
                    img.setImageDrawable(enabledDrawable);
                }
            }
        }
        else {
            button.setEnabled(false);
            if (button.getBackground() != null) {
                Drawable enabledDrawable = button.getBackground().getConstantState().newDrawable().mutate();
                // MULTIPLY with Color.GRAY (0xFF888888) scales each channel by 136/255, so a white
                // pixel (255) becomes 136 and the whole control looks darker.
                enabledDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                button.setBackground(enabledDrawable);
            }
            else if (button instanceof ImageView) {
                ImageView img = (ImageView)button;
                if (img.getDrawable() != null) {
                    Drawable enabledDrawable = img.getDrawable().getConstantState().newDrawable().mutate();
                    enabledDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                    img.setImageDrawable(enabledDrawable);
                }
            }
        }
    }

    /**
     * HTMLカラーコードをパースして色番号を返す
     * @param colorStr
     * @return カラーコードへのパース結果
     */
    static public int getColorFromHexCode(String colorStr) {
        // null、空ならば白を返す
        if (nullToBlank(colorStr).length() == 0) {
            return Color.WHITE;
        }

        int rst;

        try {
            // # を取り除く
            String str;
            // A leading # is removed so input with or without it works; "#" is added back before
            // parsing.
            if (colorStr.startsWith("#")) {
                str = colorStr.substring(1);
            }
            else {
                str = colorStr;
            }
            // "#" を付けてパース
            rst = Color.parseColor(String.format(Locale.JAPANESE, "#%s", str));
        }
        catch (Exception e) {
            // 例外ならば白を返す
            rst = Color.WHITE;
        }

        return rst;
    }

    /**
     * カラーコードを取得する。
     * @param color
     * resで色を指定されたものをリソースにより色へ変換したものを出力
     * @return 色の値
     */
    static public int getColor(int color){

        // The resource ID is resolved with the application context, so the color follows that
        // context's configuration rather than an activity theme; an ID that is not a color
        // resource throws Resources.NotFoundException.
        return ContextCompat.getColor(CRMApplication.getContext(), color);
    }

    /**
     * テキストにスタイルをセットする。
     * @param textView
     * @param resid
     */
    static public void setTextAppearance(TextView textView, int resid){

        // TextView.setTextAppearance(int) is available only from API level 23.
        textView.setTextAppearance(resid);
    }

    /**
     * 引数で指定したデザイン幅のとき適切なテキストの大きさを返す
     * @param desgine_w 基本となるデザイン幅
     * @param base_text_size 基本となるテキストの大きさ
     * @return デバイス別に算出したテキストの大きさ
     */
    static public float getTextSizeForDevice(float desgine_w, float base_text_size) {

        // 画面幅をより算出
        DisplayMetrics metrics = CRMApplication.getContext().getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;
        float screenDensity = metrics.density;
        // Pixel width divided by density gives the screen width in dp, for example 1080px / 3.0 =
        // 360dp.
        float screenDpW = screenWidth / screenDensity;    //メトリック

        // Example: a 360dp screen with a 360dp design width gives a ratio of 1.0, and a 400dp
        // screen gives about 1.11.
        float resize = screenDpW / desgine_w;             //dp画面幅/デザイン画面幅＝画面比率

        float resizeSemiPix = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, base_text_size, metrics);
        // The base size is turned into pixels as dp, then divided by scaledDensity. With density
        // 3.0 and base 14 that is 42px; font scale 1.0 gives 14, font scale 1.3 (scaledDensity
        // 3.9) gives about 10.8. Setting the result in sp therefore yields dp-sized text that
        // ignores the user's font scale.
        float changeSize = resize * (resizeSemiPix / metrics.scaledDensity);

        return changeSize;

    }


    /**
     * ボタンサイズにあわせて画像のサイズをリサイズして返す
     * @param desgine_w 基本となるデザイン幅
     * @param button_w　ボタン幅
     * @param button_h ボタンの高さ
     * @param base_image 基本となる画像
     * @return リサイズされた画像
     */
    static public BitmapDrawable getDrawableForDevice(float desgine_w, float button_w, float button_h, BitmapDrawable base_image , boolean pixelChange) {

        // 画面幅をより算出
        DisplayMetrics metrics = CRMApplication.getContext().getResources().getDisplayMetrics();
        float screenWidth = metrics.widthPixels;
        float screenDensity = metrics.density;
        float screenDpW = screenWidth / screenDensity;    //メトリック

        float resize = screenDpW / desgine_w;
        //全てのデバイスでではなく、拡大のみしたい場合があるので。
        if(pixelChange == true && resize < 1){
            resize = 1;
        }

        // The button size in dp is multiplied by the ratio and the density to get pixels; for
        // example 100dp × 1.2 × 2.0 = 240px.
        float resizeW = button_w * resize * screenDensity;
        float resizeH = button_h * resize *  screenDensity;

        // The float sizes are truncated to int, and true turns on filtering when scaling.
        // createScaledBitmap requires both sizes to be at least 1px, or it throws
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createScaledBitmap (base_image.getBitmap(), (int)resizeW, (int)resizeH, true);
        return new BitmapDrawable(CRMApplication.getContext().getResources(),bitmap);

    }

    // ファイル名をつくって返す
    static public String createPhotoName() {

        // The name uses the default locale and time zone and is precise only to the second, so two
        // calls within the same second return the same name.
        SimpleDateFormat sdfImg = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String str_imgDt = sdfImg.format(new Date());     //IMG_yyyyMMdd_HHmmss.jpgの日付部分のみ取り出し

        return "IMG_" + str_imgDt + ".jpg";
    }

    /**
     * Content Providerで取得したUriから画像のパスを取得する。
     * @param uri    取得先のURI。
     * @param con    アプリケーションコンテキスト
     * @return        画像パス。取得できなかったときはnull。
     */
    public static String getImageAbsolutePath(Uri uri,Context con){
        // The DATA column holds the file-system path of the image.
        String[] columns = { MediaStore.Images.Media.DATA };
        Cursor cursor=null;

        try {
            cursor = con.getContentResolver().query(uri, columns, null, null, null); //クエリ
            // Only the first row is read; a null or empty cursor gives null.
            if(cursor != null && cursor.getCount() != 0) {

                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(columns[0]);       //カラムインデックス
                String path = cursor.getString(columnIndex);               //パス
                return path;

            }else
            {
                return null;
            }

        }catch(Exception e){
            // 取得失敗 (nullを返す)
            Log.d("Util", "*** path取得失敗:" + e.getLocalizedMessage());
        }
        finally {
            // The finally block closes the cursor on every path, including the early returns
            // inside the try.
            if(cursor != null)
                cursor.close();
        }

        return null;

    }

    /**
     * Content Providerで取得したUriから画像のIDを取得する。
     * @param uri    取得先のURI。
     * @param con    アプリケーションコンテキスト
     * @return    画像ID。取得できなかったときは0。
     */
    public static long getImageID(Uri uri,Context con){

        String[] columns = { MediaStore.Images.Media._ID };
        Cursor cursor = null;

        try {
            cursor = con.getContentResolver().query(uri, columns, null, null, null); //クエリ

            // 0 is the "not found" value, whether the cursor is empty or the query throws.
            if(cursor!=null && cursor.getCount()!=0) {

                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(columns[0]);       // カラムインデックス
                long id = cursor.getLong(columnIndex);
                return id;

            }else
            {
                return 0;
            }

        }catch(Exception e){

            Log.d("Util", "*** ID取得失敗:" + e.getLocalizedMessage());
        }
        finally {
            if(cursor != null)
                cursor.close();
        }

        return 0;
    }

    /**
     * Content Providerで取得したUriから画像の回転情報を取得する。
     * @param uri    取得先のURI。
     * @param con    アプリケーションコンテキスト
     * @return        回転角(0, 90, 180, 270)
     */
    public static int getImageRotation(Uri uri,Context con){

        Cursor cursor = null;
        int rotation = 0;
        try {
            // Both the path (for Exif) and the MediaStore ORIENTATION column are requested, so the
            // stored value can be used when Exif can't be read.
            String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };

            cursor = con.getContentResolver().query(uri, columns, null, null, null); //クエリ

            if(cursor!=null && cursor.getCount()!=0) {

                cursor.moveToFirst();
                int idxPath = cursor.getColumnIndex(columns[0]);
                int idxRotation = cursor.getColumnIndex(columns[1]);

                // Exif is checked first; the MediaStore value is used only when opening or reading
                // the Exif data throws.
                try {
                    // Exifのデータから回転情報を取得する
                    String path = cursor.getString(idxPath);
                    File file = new File(path);

                    // Exif取得
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    // Exifから回転角を求める
                    switch ( orientation ) {
                        case ExifInterface.ORIENTATION_ROTATE_90 :
                            rotation = 90;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180 :
                            rotation = 180;
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270 :
                            rotation = 270;
                            break;
                    }

                }
                catch(Exception e) {
                    // 取得失敗、MediaStoreからの回転情報を使用
                    Log.d("Util", "*** Exifデータ取得失敗:" + e.getLocalizedMessage());
                    rotation = (cursor.getInt(idxRotation));
                }

            }
        }
        catch(Exception e){

            // If the query itself fails, rotation stays 0.
            Log.d("Util", "*** rotation\u53d6\u5f97\u5931\u6557:" + e.getLocalizedMessage());
        }
        finally {
            if(cursor!=null){
                cursor.close();
            }
        }

        return rotation;
    }

    /**
     * Bitmapをリサイズします。
     * @param data        元ファイルのバイト列
     * @param reqWidth    リサイズ指定幅
     * @param reqHeight    リサイズ指定高さ
     * @return            リサイズ後のBitmap
     */
    public static Bitmap decodeSampledBitmapFromByteArray(byte[] data,int reqWidth,int reqHeight){

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only reads the dimensions into outWidth and outHeight and allocates no
        // pixels; data must not be null, because data.length is read.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);

        // 画像の幅
        final int width = options.outWidth;
        // 画像の高さ
        final int height = options.outHeight;

        int sampleSize = 1;

        if (width > reqWidth || height > reqHeight) {

            final int halfWidth = width / 2;
            final int halfHeight = height / 2;

            // The sample size is doubled while both halved sides, divided by it, still exceed the
            // request, so the decoded image is never smaller than requested. Example: 4000x3000
            // with 1000x750 requested gives halves 2000x1500; at 1 both exceed, so it becomes 2;
            // at 2 the width 1000 no longer exceeds, giving a 2000x1500 decode.
            while ((halfWidth / sampleSize) > reqWidth
                    && (halfHeight / sampleSize) > reqHeight) {
                sampleSize *= 2;
            }
        }

        // ここまでで必要なものの設定を済ませる。
        options.inSampleSize = sampleSize;
        // Setting the flag back to false makes the second decode return real pixels.
        options.inJustDecodeBounds = false;

        // 実処理
        return BitmapFactory.decodeByteArray(data,0,data.length,options);
    }

    /**
     * MIME-typeを、 ファイル名の拡張子から取得します。
     * マッチしない場合に、 デフォルト値として "application/octet-stream" を返します。
     * @param fileName ファイル名
     * @return MIME-type
     */
    public static String getContentTypeFromFileName(String fileName) {

        // A null or empty name gets the generic binary type.
        if (fileName == null || fileName.length() == 0) {
            return "application/octet-stream";
        }

        int pos = fileName.lastIndexOf(".");
        String ext = "";
        if (pos > -1 && pos < fileName.length()) {
            // Takes the text after the last dot and lowercases it with Locale.US, so "PHOTO.JPG"
            // gives "jpg" whatever the device locale; a name with no dot or ending in "." gives an
            // empty extension.
            ext = fileName.substring(pos + 1).toLowerCase(Locale.US);
        }

        String imgType;
        // Only jpg, jpeg, png and gif are recognized; every other extension maps to
        // application/octet-stream.
        if ("jpg".equals(ext) || "jpeg".equals(ext)) {
            imgType = "image/jpeg";
        }
        else if ("png".equals(ext)) {
            imgType = "image/png";
        }
        else if ("gif".equals(ext)) {
            imgType = "image/gif";
        }
        else {
            imgType = "application/octet-stream";
        }

        return imgType;
    }

    /**
     * null引数を空文字に変換して返します
     * @param nullStr 元の文字列
     * @return nullの時は空文字、それ以外は引数をそのまま返す
     */
    public static String nullToBlank(String nullStr) {
        // A non-null string comes back as the same instance.
        return nullStr == null ? "" : nullStr;
    }
}
