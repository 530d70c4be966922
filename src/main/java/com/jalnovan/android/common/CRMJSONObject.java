/*
 * Holds one parsed API response. parse reads status, message, code and name from the "stat"
 * object, a list of row maps from "data", a single map from "label", and then custom items that
 * CRMCustomItemObject builds from the filled object. After Gson deserialization, formatData walks
 * data and label at every depth, replacing nulls and HTML-unescaping strings. Parse failures of
 * the two caught kinds are not thrown but stored in error, so callers check getError before
 * trusting the fields. parse does not touch the HTTP status code; it is set separately through its
 * setter.
 */
package com.jalnovan.android.common;

import com.jalnovan.android.custom.CRMCustomItemObject;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * APIレスポンスを表すクラス
 *
 */
public class CRMJSONObject {
    
    /**
     * 正常処理 : 範囲超過
     */
    public static final int JSON_CODE_SUCCESS_EXCESS = 1;
    
    /**
     * サービスパラメータエラー： パラメータ不足
     */
    public static final int JSON_CODE_ERROR_SERVICE_PARAMS = 1;
    
    /**
     * 認証エラー : ログインエラー
     */
    public static final int JSON_CODE_ERROR_AUTH_LOGIN = 1;
    
    /**
     * 認証エラー : 権限エラー
     */
    public static final int JSON_CODE_ERROR_AUTH_PERMISSION = 2;
    
    /**
     * 認証エラー : 認証エラー
     */
    public static final int JSON_CODE_ERROR_AUTH_CHECK = 3;
    
    //レスポンス・ステータス
    public static final int JSON_STATUS_SUCCESS = 100;
    /**
     * Values compared with "stat.status". The code constants above reuse the values 1 to 3, so a
     * code is read together with its status: code 1 under status 100 means an excess, and under
     * status 500 it means a missing parameter.
     */
    public static final int JSON_STATUS_ERROR_AUTH = 300;
    public static final int JSON_STATUS_ERROR_SERVICE = 500;
    public static final int JSON_STATUS_ERROR_APP = 600;
    
    //カスタムアイテムJSONキー
    public static final String JSON_CUSTOM_ITEMS = "CustomItem";
    
    //レスポンスJSONキー
    private static final String JSON_RESPONSE_STAT = "stat";
    /**
     * Keys inside the "stat" object; "data" and "label" sit beside "stat" at the top level of the
     * response.
     */
    private static final String JSON_RESPONSE_STAT_STATUS = "status";
    private static final String JSON_RESPONSE_STAT_MSG = "msg";
    private static final String JSON_RESPONSE_STAT_CODE = "code";
    private static final String JSON_RESPONSE_STAT_NAME = "name";
    private static final String JSON_RESPONSE_DATA = "data";
    private static final String JSON_RESPONSE_LABEL = "label";
    
    /**
     * ステータス
     */
    private int status;
    
    /**
     * メッセージ
     */
    private String msg;
    
    /**
     * コード
     */
    private int code;
    
    /**
     * 名前
     */
    private String name;
    
    /**
     * データ
     */
    private List<Map<String, ?>> data;
    
    /**
     * ラベル
     */
    private Map<String, ?> label;
    
    /**
     * カスタムアイテム
     */
    private List<List<CRMCustomItemObject>> customItems;
    
    /**
     * 例外
     */
    private Exception error;
    
    /**
     * HTTPステータスコード
     */
    private int HTTPStatusCode;
    
    /**
     * パースを行う。
     * @param jsonString
     */
    public void parse(String jsonString){
        // parse fills this instance in place and returns nothing.
        CRMJSONObject obj = this;
        Gson gson = new Gson();
        JsonParser jsonParser = new JsonParser();
        try {
            // Malformed text throws JsonSyntaxException, and valid JSON whose root is not an
            // object makes getAsJsonObject throw IllegalStateException; both end in the catch
            // blocks below.
            JsonElement jsonTree = jsonParser.parse(jsonString);
            JsonObject jsonObject = jsonTree.getAsJsonObject();
            
            //レスポンスステータスを取得
            JsonObject obj1 = jsonObject.getAsJsonObject(JSON_RESPONSE_STAT);
            // The four stat values are stored before data is read, so they stay set even if a
            // later step ends in one of the catch blocks.
            obj.setStatus(obj1.get(JSON_RESPONSE_STAT_STATUS).getAsInt());//ステータス
            obj.setMsg(obj1.get(JSON_RESPONSE_STAT_MSG).getAsString()); //メッセージ
            obj.setCode(obj1.get(JSON_RESPONSE_STAT_CODE).getAsInt());  //コード
            obj.setName(obj1.get(JSON_RESPONSE_STAT_NAME).getAsString()); //名前
            
            //レスポンスデータを取得
            JsonElement jsonElement1 = jsonObject.get(JSON_RESPONSE_DATA);
            // If "data" is absent, null or a primitive, neither branch runs and data keeps its
            // current value, which is null on a fresh instance; formatData then returns at once.
            if(jsonElement1 != null && jsonElement1.isJsonArray()){
                //JSON配列であった場合
                JsonArray data = jsonElement1.getAsJsonArray();
                obj.data = new ArrayList<Map<String, ?>>(data.size());
                Map<String, Object> map = null;
                Iterator<JsonElement> iterator = data.iterator();
                while(iterator.hasNext()){
                    // With Gson's default handling, nested objects arrive as maps, arrays as lists
                    // and numbers as Double, which is the shape formatData walks. A JSON null
                    // element gives a null map and is skipped, so data can be shorter than the
                    // array.
                    map = gson.fromJson(iterator.next(), new TypeToken<Map<String, Object>>(){}.getType());
                    if(map != null){
                        obj.getData().add(map);
                    }
                }
                
            }else if(jsonElement1 != null && jsonElement1.isJsonObject()){
                //JSONオブジェクトであった場合は1件のリストとして扱う
                obj.data = new ArrayList<Map<String, ?>>(1);
                Map<String, Object> map = gson.fromJson(jsonElement1, new TypeToken<Map<String, Object>>(){}.getType());
                if(map != null){
                    obj.getData().add(map);
                }
            }
            
            //CRMJSONObjectのdata[]内のmapの中身をHTMLエスケイプ解消
            formatData(obj.getData());
            
            //レスポンスラベルを取得
            JsonElement jsonElement2 = jsonObject.get(JSON_RESPONSE_LABEL);
            //labelがJSONオブジェクトでない場合は空のマップにする
            if(jsonElement2 != null && jsonElement2.isJsonObject()){
                // The label map is wrapped in a one-element list only so formatData can process it
                // and swap in its copy, which is then read back from index 0.
                Map<String, Object> map = gson.fromJson(jsonElement2, new TypeToken<Map<String, Object>>(){}.getType());
                List<Map<String, ?>> label = new ArrayList<Map<String, ?>>(1);
                label.add(map);
                formatData(label);
                obj.setLabel(label.get(0));
            }else{
                // With this fallback, label holds a map once parsing gets past this point, even
                // when the response has no usable "label".
                obj.setLabel(new HashMap<String, Object>());
            }
            
            //レスポンスデータからカスタムアイテムデータを抽出
            obj.customItems = CRMCustomItemObject.objectsWithData(obj);
            
        } catch (JsonSyntaxException e) {
            // Fields stored before the failure keep their values; the caller tells a failed parse
            // apart through getError.
            obj.setError(e);    //jsonStrとしてParseに失敗
        } catch (IllegalStateException e) {
            obj.setError(e);
        }
    }
    
    /**
     * data/labelデータの中身をstringの場合、HTMLエスケープ解消
     * @param dataList
     */
    private void formatData(List<?> dataList){
        // This case is reached when the response had no array or object under "data".
        if(dataList == null){
            return;
        }
        
        // A raw ListIterator is used so that set can replace elements of any list, including the
        // nested lists that Gson produced.
        ListIterator dataIterator = dataList.listIterator();
        Object oldElement = null;
        while(dataIterator.hasNext()){
            oldElement = dataIterator.next();
            if(oldElement instanceof Map){
                //Elementのtypeはmap
                Map<String, Object> element = new HashMap<String, Object>((Map<String, Object>) oldElement);
                for(String key : element.keySet()){
                    // Branch order matters: lists and maps recurse first, and the CustomItem null
                    // check comes before the general null check so that key gets an empty list
                    // rather than "".
                    if(element.get(key) instanceof List){
                        formatData((List) element.get(key));
                    }else if(element.get(key) instanceof Map){
                        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(1);
                        mapList.add((Map<String, Object>) element.get(key));
                        formatData(mapList);
                        // A nested map is processed through a one-element list, and the processed
                        // copy is put back under the same key.
                        element.put(key, mapList.get(0));
                    }else if(JSON_CUSTOM_ITEMS.equals(key) && (element.get(key) == null || element.get(key).getClass() == JsonNull.class)){
                        //カスタムアイテムの項目の値が存在しない場合は、初期化する
                        element.put(key, new ArrayList<Object>());
                    }else if(element.get(key) == null || element.get(key).getClass() == JsonNull.class){
                        // Example: {"Tel":null,"CustomItem":null} becomes
                        // {"Tel":"","CustomItem":[]}.
                        element.put(key, "");
                    }else if(element.get(key) instanceof String){
                        // Only strings are unescaped, for example "&amp;" becomes "&". Numbers and
                        // booleans pass through unchanged.
                        element.put(key, StringEscapeUtils.unescapeHtml4((String)element.get(key)));
                    }
                }
                // From here on, the list holds the processed copy in place of the map it started
                // with.
                dataIterator.set(element);
            }else if(oldElement instanceof String){
                //Elementのtypeが文字列
                dataIterator.set(StringEscapeUtils.unescapeHtml4((String)oldElement));
            }
        }
    }
    
    @Override
    public String toString() {
        // Builds one "key:value" line per field. The HTTP status code is not included.
        String result = "";
        result = result.concat("status: " + this.status + "\n");
        result = result.concat("code:" + this.code + "\n");
        result = result.concat("msg:" + this.msg + "\n");
        result = result.concat("name:" + this.name + "\n");
        result = result.concat("data:" + (this.data == null ? "null" : this.data.toString()) + "\n");
        result = result.concat("label:" + (this.label == null ? "null" : this.label.toString()) + "\n");
        result = result.concat("custom items:" + (this.customItems == null ? "null" : this.customItems.toString()) + "\n");
        result = result.concat("error:" + (this.error != null ? this.error.toString() : "null") + "\n");
        return result;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Map<String, ?>> getData() {
        return data;
    }

    public void setData(List<Map<String, ?>> data) {
        this.data = data;
    }

    public Map<String, ?> getLabel() {
        return label;
    }

    public void setLabel(Map<String, ?> label) {
        this.label = label;
    }

    public List<List<CRMCustomItemObject>> getCustomItems() {
        return customItems;
    }

    public void setCustomItems(List<List<CRMCustomItemObject>> customItems) {
        this.customItems = customItems;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }

    public int getHTTPStatusCode() {
        return HTTPStatusCode;
    }

    /**
     * parse does not write this field, so it stays 0 until the caller sets it after the request.
     */
    public void setHTTPStatusCode(int hTTPStatusCode) {
        HTTPStatusCode = hTTPStatusCode;
    }
    
}
