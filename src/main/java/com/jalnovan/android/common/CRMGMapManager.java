/*
 * Map helpers for Android: fitting the camera around markers, opening turn-by-turn navigation in
 * another app, finding marker drawables by a color name, geocoding between addresses and
 * coordinates, offsetting a point by distance and bearing, and fetching a driving or walking
 * route. Resource lookups and geocoding go through the application Context from CRMApplication,
 * while navigation and routing need a BaseActivity. Route fetching is asynchronous: getDirections
 * starts a LoadDirectionsTask that downloads and parses the directions JSON on a worker thread,
 * then, on the UI thread, hides the progress indicator and hands the point list to
 * onDirectionsFound.
 */
package com.jalnovan.android.common;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalnovan.android.R;
import com.google.android.libraries.maps.CameraUpdateFactory;
import com.google.android.libraries.maps.GoogleMap;
import com.google.android.libraries.maps.model.LatLng;
import com.google.android.libraries.maps.model.LatLngBounds;
import com.google.android.libraries.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Google Map 関連機能を提供します。
 */
public class CRMGMapManager {
	
	/**
	 * マップズーム調整時の余白サイズ
	 */
	private static final int MAP_BOUNDS_PADDING = 100;
	
	/**
	 * 与えられたマーカーリストが全て入る範囲でマップズームを調整します。
	 * 
	 * @param markers 対象のマーカーのリスト
	 * @param map マップオブジェクト
	 */
	public static void adjustMapZoomForMarkers(List<Marker> markers, GoogleMap map) {
		if (map == null)
			return;
		// A null or empty list returns without touching the camera, which also keeps
		// LatLngBounds.Builder.build from being called with no points.
		if (Util.nullToEmptyTypeList(markers).size() == 0)
			return;
		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		for (Marker marker : markers)
			bld = bld.include(marker.getPosition());
		// The padding is in pixels on every side of the bounding box, and the camera animates
		// instead of jumping.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), MAP_BOUNDS_PADDING));
	}
	
	/**
	 * 与えられたマーカーリストと現在地が全て入る範囲でマップズームを調整します。
	 * 現在地はカメラの中心に配置されます。
	 * 
	 * @param markers 対象のマーカーのリスト
	 * @param location
	 * @param map マップオブジェクト
	 */
	public static void adjustMapZoomForMarkers(List<Marker> markers, Location location, GoogleMap map) {
		if (map == null)
			return;
		if (Util.nullToEmptyTypeList(markers).size() == 0)
			return;
		// Without a location the plain marker fit is used, so nothing is centered.
		if (location == null) {
			adjustMapZoomForMarkers(markers, map);
			return;
		}
		LatLngBounds.Builder bld = new LatLngBounds.Builder();
		LatLng llLocation = new LatLng(location.getLatitude(), location.getLongitude());
		// The current position is included only when both coordinates are nonzero, yet it is still
		// used below as the centre each marker is mirrored through.
		if (llLocation.latitude != 0 && llLocation.longitude != 0)
			bld = bld.include(llLocation);
		for (Marker marker : markers) {
			// A marker is skipped only when both of its coordinates are zero.
			if (marker.getPosition().latitude == 0 && marker.getPosition().longitude == 0)
				continue;
			// Worked example: location (35.0, 139.0) and marker (35.01, 139.02) give the mirror
			// point (34.99, 138.98), so the bounds become symmetric about the location.
			double diffLat = marker.getPosition().latitude - llLocation.latitude;
			double diffLng = marker.getPosition().longitude - llLocation.longitude;
			// 地図が中央を中心にするために、逆側も追加
			LatLng anotherSide = new LatLng(llLocation.latitude - diffLat, llLocation.longitude - diffLng);
			bld = bld.include(anotherSide).include(marker.getPosition());
		}
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bld.build(), MAP_BOUNDS_PADDING));
	}
	
	/**
	 * 他のマップアプリで経路案内を表示します。
	 * 
	 * @param target 目的地
	 * @param activity
	 */
	public static void openMapApp(LatLng target, BaseActivity activity) {
		// Returns silently when the activity has no last known fix.
		Location location = activity.getLastKnownLocation();
		if (location == null)
			return;
		// Locale.ENGLISH keeps the decimal separator a dot whatever the device locale; %f writes
		// six decimals per coordinate.
		String uri = String.format(Locale.ENGLISH,
				"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
				location.getLatitude(), location.getLongitude(),
				target.latitude, target.longitude);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		// Pinning the component makes startActivity throw when that maps app is absent, which
		// sends control to the implicit fallback below.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// Google マップアプリで開けない場合は他のアプリで開く
			try {
				activity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri)));
			} catch (Exception e2) {
				// 開けるアプリがない場合は何もしない
			}
		}
	}
	
	/**
	 * Drawable から、与えられた色文字列のマーカー画像のID を返します。
	 * 
	 * <ul>
	 * <li>Drawable/ に common_marker_[色文字列].png というファイル名でなければなりません。
	 * </ul>
	 * <ul>
	 * <li>色文字列が null の場合は defaultID を返します。
	 * <li>png ファイルに存在しない場合は defaultID を返します。
	 * </ul>
	 * 
	 * @param colorString 色文字列
	 * @param defaultID 既定の画像のID
	 * @return マーカー画像のID
	 */
	public static int getMarkerResourceID(String colorString, int defaultID) {
		// Empty strings count as null. The name is lower-cased with Locale.US, so "ABC" looks up
		// common_marker_abc on any device language; getIdentifier returns 0 for an unknown name,
		// which maps to defaultID.
		if (colorString == null || colorString.length() == 0)
			return defaultID;
		String markerResourceName = "common_marker_" + colorString.toLowerCase(Locale.US);
		int resId = CRMApplication.getContext().getResources().getIdentifier(
				markerResourceName, "drawable", CRMApplication.getContext().getPackageName());
		if (resId == 0)
			return defaultID;
		return resId;
	}
	
	/**
	 * Drawable から、与えられた色文字列の建物画像のID を返します。
	 * 
	 * <ul>
	 * <li>Drawable/ に common_building_[色文字列].png というファイル名でなければなりません。
	 * </ul>
	 * <ul>
	 * <li>色文字列が null の場合は defaultID を返します。
	 * <li>png ファイルに存在しない場合は defaultID を返します。
	 * </ul>
	 * 
	 * @param colorString 色文字列
	 * @param defaultID 既定の画像のID
	 * @return 建物画像のID
	 */
	public static int getBuildingMarkerResourceID(String colorString, int defaultID) {
		// Same lookup as getMarkerResourceID, with the common_building_ prefix.
		if (colorString == null || colorString.length() == 0)
			return defaultID;
		String resourceName = "common_building_" + colorString.toLowerCase(Locale.US);
		int resId = CRMApplication.getContext().getResources().getIdentifier(
				resourceName, "drawable", CRMApplication.getContext().getPackageName());
		if (resId == 0)
			return defaultID;
		return resId;
	}
	
	/**
	 * The fallback drawable depends on allDay, and a color name is looked up under
	 * common_marker_allday_ or common_marker_datetime_, lower-cased with Locale.US; an empty or
	 * unknown name returns that fallback.
	 */
	public static int getScheduleMarkerResourceID(String colorString, boolean allDay) {
		int defaultId = allDay ? R.drawable.common_marker_ff2800 :
			R.drawable.common_marker_0041ff;
		if (colorString == null || colorString.length() == 0) {
			return defaultId;
		}
		
		String resourceName = allDay ?
				"common_marker_allday_" + colorString.toLowerCase(Locale.US) :
					"common_marker_datetime_" + colorString.toLowerCase(Locale.US);
		int resId = CRMApplication.getContext().getResources().getIdentifier(
				resourceName, "drawable", CRMApplication.getContext().getPackageName());
		if (resId == 0) {
			return defaultId;
		}
		return resId;
	}
	
	/**
	 * 現在地の住所を取得します。
	 * 
	 * <ul>
	 * <li>geo_coding_retry_count 回繰り返しトライします。
	 * </ul>
	 * <ul>
	 * <li>端末の言語設定が日本語の場合は日本語で処理します。
	 * <li>端末の言語設定が日本語以外の場合は英語で処理します。
	 * </ul>
	 * <ul>
	 * <li>住所の先頭に記号や郵便番号が含まれている場合は削除します。
	 * </ul>
	 * 
	 * @param location 現在地の Location オブジェクト
	 * @return 住所文字列（取得失敗時は null）
	 */
	public static String getCurrentAddress(Location location) {
		StringBuffer sb;
		if (location == null)
			return null;
		Geocoder gcd;
		// The Japanese geocoder is chosen only when getLanguage returns the Locale.JAPANESE
		// instance itself, as == compares references; any other value uses English.
		if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage())
			gcd = new Geocoder(CRMApplication.getContext(), Locale.JAPANESE);
		else
			gcd = new Geocoder(CRMApplication.getContext(), Locale.ENGLISH);
		List<Address> addresses = null;
		try {
			// The retry count is read from the integer resource on each pass. Only null or empty
			// results are retried: an exception from getFromLocation leaves the loop for the outer
			// catch and the method returns null.
			for (int i=0; i<CRMApplication.getContext().getResources().getInteger(R.integer.geo_coding_retry_count); i++) {
				log(String.format(Locale.JAPANESE, "住所取得開始：%d回目", i+1));
				addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				if (addresses != null && addresses.size() > 0)
					break;
			}
			if (addresses == null || addresses.size() == 0) {
				log("住所取得失敗");
				return null;
			}
			Address address = addresses.get(0);
			sb = new StringBuffer();
			// The second address line is used whole when it holds non-blank text; otherwise the
			// string is assembled from individual fields.
			if (Util.nullToBlank(address.getAddressLine(1)).trim().length() > 0)
				sb.append(address.getAddressLine(1));
			else {
				// The Japanese branch runs from admin area down to feature name with no
				// separators; the English branch runs the other way, from feature name up to admin
				// area, joined by ", ".
				if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage()) {
					sb.append(address.getAdminArea() == null ? "" : (address.getAdminArea()));
					sb.append(address.getSubAdminArea() == null ? "" : (address.getSubAdminArea()));
					sb.append(address.getLocality() == null ? "" : (address.getLocality()));
					sb.append(address.getSubLocality() == null ? "" : (address.getSubLocality()));
					sb.append(address.getThoroughfare() == null ? "" : (address.getThoroughfare()));
					sb.append(address.getPremises() == null ? "" : (address.getPremises()));
					sb.append(address.getFeatureName() == null ? "" : (address.getFeatureName()));
				} else {
					sb.append(address.getFeatureName() == null ? "" : address.getFeatureName());
					sb.append(address.getPremises() == null ? "" : (", " + address.getPremises()));
					sb.append(address.getThoroughfare() == null ? "" : (", " + address.getThoroughfare()));
					sb.append(address.getSubLocality() == null ? "" : (", " + address.getSubLocality()));
					sb.append(address.getLocality() == null ? "" : (", " + address.getLocality()));
					sb.append(address.getSubAdminArea() == null ? "" : (", " + address.getSubAdminArea()));
					sb.append(address.getAdminArea() == null ? "" : (", " + address.getAdminArea()));
				}
			}
			String addressStr = sb.toString();
			// When every field is null the built string is empty and treated as a failure.
			if (addressStr.length() == 0) {
				log("住所取得失敗");
				return null;
			}
			// 住所の先頭に記号や郵便番号が含まれている場合は削除
			Pattern p = Pattern.compile("^〒?[0-9]{3}-[0-9]{4}\\s*");
			Matcher m = p.matcher(addressStr);
			if (m.find())
				addressStr = addressStr.substring(m.end());
			log("取得住所：" + addressStr);
			return addressStr;
		} catch (Exception e) {
			log("住所取得失敗：" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * 与えられた住所文字列の緯度経度を取得します。
	 * 
	 * <ul>
	 * <li>geo_coding_retry_count 回繰り返しトライします。
	 * </ul>
	 * <ul>
	 * <li>住所文字列が null または空の場合は null を返します。
	 * <li>端末の言語設定が日本語の場合は日本語で処理します。
	 * </ul>
	 * 
	 * @param address 住所文字列
	 * @return 緯度経度取得失敗時は null
	 */
	public static LatLng getLocation(String address) {
		// Null, empty and whitespace-only input returns null before any geocoder is created.
		if (Util.nullToBlank(address).trim().length() == 0)
			return null;
		Geocoder geocoder;
		if (Locale.JAPANESE == CRMSystemPropertyUtil.getLanguage())
			geocoder = new Geocoder(CRMApplication.getContext(), Locale.JAPANESE);
		else
			geocoder = new Geocoder(CRMApplication.getContext(), Locale.ENGLISH);
		List<Address> addresses = null;
		try {
			// Only empty results are retried; an exception returns null from the catch, and
			// running out of retries is caught by the check after the try.
			for (int i=0; i<CRMApplication.getContext().getResources().getInteger(R.integer.geo_coding_retry_count); i++) {
				log(String.format(Locale.JAPANESE, "緯度経度取得開始：%d回目", i+1));
				addresses = geocoder.getFromLocationName(address, 1);
				if (addresses != null && addresses.size() > 0)
					break;
			}
		} catch (Exception e) {
			log("緯度経度取得失敗：" + e.getMessage());
			return null;
		}
		if (addresses == null || addresses.size() == 0) {
			log("緯度経度取得失敗");
			return null;
		}
		// Uses the first match; only one result was requested.
		LatLng location = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
		log("取得緯度経度：" + location.latitude + "/" + location.longitude);
		return location;
	}
	
	/**
	 * 現在地から fromKm メートル離れた場所のおおよその座標を計算します。
	 * 
	 * @param currentLocation 現在地
	 * @param fromKm 現在地からの距離（メートル）
	 * @return 座標
	 */
	public static Location getSearchLocation(Location currentLocation, float fromKm) {
		// The default bearing of 45 degrees splits the offset evenly, e.g. 1000 m moves about 707
		// m north and 707 m east.
		return getSearchLocation(currentLocation, fromKm, 45);
	}
	
	/**
	 * 現在地から fromKm メートル離れた場所のおおよその座標を計算します。
	 * 
	 * @param currentLocation 現在地
	 * @param fromKm 現在地からの距離（メートル）
	 * @param direction 現在地との角度
	 * @return 座標
	 */
	public static Location getSearchLocation(Location currentLocation, float fromKm, float direction) {
		if (currentLocation == null)
			return null;
		LatLng latlng = getSearchLatLng(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), fromKm, direction);
		// The copy keeps the provider, time and other fields of the current location; only
		// latitude and longitude are replaced.
		Location location = new Location(currentLocation);
		location.setLatitude(latlng.latitude);
		location.setLongitude(latlng.longitude);
		return location;
	}
	
	/**
	 * 現在地から fromKm メートル離れた場所のおおよその座標を計算します。
	 * 
	 * @param currentLocation 現在地
	 * @param fromKm 現在地からの距離（メートル）
	 * @param direction 現在地との角度
	 * @return 座標
	 */
	public static LatLng getSearchLatLng(LatLng currentLocation, float fromKm, float direction) {
		final double LATITUDE_METER_PER_DEGREE = 110946.25;
		final double EARTH_LENGTH_METER = 4.007501668557849E07;
		// 現在地の緯度における経度 1 度あたりのメートル数
		float lngMeterPerDegree = (float) Math.abs(Math.cos(currentLocation.latitude * Math.PI / 180.0) * EARTH_LENGTH_METER) / 360F;
		double distance = fromKm;
		// Direction is in degrees counter-clockwise from east: the sine moves latitude and the
		// cosine moves longitude, on a flat approximation that grows less accurate over long
		// distances.
		double radian = direction * Math.PI / 180.0;
		// Example: 1000 m at direction 90 adds 1000 / 110946.25 ≈ 0.00901 degrees of latitude and,
		// since cos 90 is 0, almost no longitude; direction 0 moves the same distance due east
		// instead.
		return new LatLng(currentLocation.latitude + Math.sin(radian) * distance / LATITUDE_METER_PER_DEGREE,
				currentLocation.longitude + distance * Math.cos(radian) / lngMeterPerDegree);
	}
	
	/**
	 * 2点間の距離をメートルで取得します。
	 * 
	 * @param from
	 * @param to
	 * @return
	 */
	public static float getDistance(LatLng from, LatLng to) {
		// A null end returns 0, the same value as two identical points.
		if (from == null || to == null)
			return 0;
		float []distance = new float[1];
		// distanceBetween writes the distance in metres into distance[0], so a one-element array
		// is enough.
		Location.distanceBetween(
				from.latitude, from.longitude,
				to.latitude, to.longitude,
				distance);
		return distance[0];
	}
	
	/**
	 * 2点間の経路を取得し、取得できたら activity に通知します。
	 * 
	 * @param from
	 * @param to
	 * @param transportationMode
	 * @param activity
	 */
	public static void getDirections(LatLng from, LatLng to, String transportationMode, BaseActivity activity) {
		// Returns at once; onDirectionsFound is called later on the UI thread, and only when a
		// route was parsed.
		new LoadDirectionsTask(activity, from, to, transportationMode).execute();
	}
	
	/**
	 * 2点間の経路を非同期で取得するタスクです。
	 */
	private static class LoadDirectionsTask extends AsyncTask<Void, Void, Boolean> {
		private static final String STATUS_OK = "OK";
		/**
		 * Held weakly so a pending request doesn't keep a closed activity in memory; every use
		 * calls get() again.
		 */
		private final WeakReference<BaseActivity> activity;
		private LatLng fromLatLng;
		private LatLng toLatLng;
		/**
		 * Route points in order: the origin, each step's end location, then the destination.
		 */
		private List<LatLng> polylineList;
		private String transportationMode;
		private String status;
		public LoadDirectionsTask(BaseActivity activity, LatLng fromLatLng, LatLng toLatLng, String transporationMode) {
			this.activity = new WeakReference<BaseActivity>(activity);
			this.fromLatLng = fromLatLng;
			this.toLatLng = toLatLng;
			this.transportationMode = transporationMode;
		}
		@Override
		protected void onPreExecute() {
			activity.get().showProgress(0);
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			HttpURLConnection httpURLConnection = null;
			BufferedReader br = null;
			try {
				if (fromLatLng == null || toLatLng == null)
					return false;
				if (transportationMode == null)
					return false;
				// The key comes from the com.google.android.geo.API_KEY meta-data of the
				// application manifest; a missing package entry ends the task with false.
				String apiKey = "";
				try {
					ApplicationInfo ai = activity.get().getPackageManager().getApplicationInfo(
							activity.get().getPackageName(), PackageManager.GET_META_DATA);
					apiKey = ai.metaData.getString("com.google.android.geo.API_KEY");

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return false;
				}

				// The request URL is the directions_url string resource with origin, destination,
				// mode and key appended; StringBuffer formats doubles with a dot on every locale.
				StringBuffer sb = new StringBuffer();
				sb.append(activity.get().getString(R.string.directions_url));
				sb.append("?origin=");
				sb.append(fromLatLng.latitude).append(",").append(fromLatLng.longitude);
				sb.append("&destination=");
				sb.append(toLatLng.latitude).append(",").append(toLatLng.longitude);
				sb.append("&mode=").append(transportationMode);
				sb.append("&sensor=true");
				sb.append("&alternatives=false");
				sb.append("&units=metric");
				sb.append("&key=").append(apiKey);

				URL url = new URL(sb.toString());
				httpURLConnection = (HttpURLConnection) url.openConnection();
				// Both connect and read timeouts come from the current system setting.
				httpURLConnection.setConnectTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
				httpURLConnection.setReadTimeout(CRMSystemPropertyUtil.getCurrentTimeoutMilliSeconds());
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setDoOutput(false);
				httpURLConnection.connect();
				// Malformed or unmappable UTF-8 bytes become replacement characters instead of
				// throwing, so a badly encoded body still reaches the JSON parser.
				CharsetDecoder cd = StandardCharsets.UTF_8.newDecoder();
				cd.onMalformedInput(CodingErrorAction.REPLACE);
				cd.onUnmappableCharacter(CodingErrorAction.REPLACE);
				br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), cd));
				String line = null;
				sb = new StringBuffer();
				while ((line = br.readLine()) != null)
					sb.append(line);
				JsonObject json = new JsonParser().parse(sb.toString()).getAsJsonObject();
				Gson gson = new Gson();
				// In this untyped form Gson maps JSON objects to maps, arrays to lists and numbers
				// to Double, which is why the casts below are needed.
				Map<String, Object> jsonMap = gson.fromJson(json, new TypeToken<Map<String, Object>>(){}.getType());
				if (jsonMap == null || jsonMap.size() == 0) {
					return false;
				}
				status = (String) jsonMap.get("status");
				// Any status other than OK is logged through the activity and ends the task.
				if (status == null || !STATUS_OK.equals(status)) {
					activity.get().log("経路取得ステータスエラー：" + status);
					return false;
				}
				List<Object> routesList = (List<Object>) jsonMap.get("routes");
				if (Util.nullToEmptyTypeList(routesList).size() == 0) {
					return false;
				}
				// Only the first route and its first leg are read; alternatives=false already asks
				// for a single route.
				Map<String, Object> routesMap = (Map<String, Object>) routesList.get(0);
				List<Object> legsList = (List<Object>) routesMap.get("legs");
				if (Util.nullToEmptyTypeList(legsList).size() == 0) {
					return false;
				}
				Map<String, Object> legsMap = (Map<String, Object>) legsList.get(0);
				List<Object> stepsList = (List<Object>) legsMap.get("steps");
				if (Util.nullToEmptyTypeList(stepsList).size() == 0) {
					return false;
				}
				Iterator<Object> it = stepsList.iterator();
				Map<String, Object> endLocationMap;
				LatLng endLatLng;
				polylineList = new ArrayList<LatLng>();
				polylineList.add(new LatLng(fromLatLng.latitude, fromLatLng.longitude));
				// Each step adds its end_location; steps without one are skipped. Coordinates are
				// narrowed to float, which keeps about seven significant digits.
				while (it.hasNext()) {
					legsMap = (Map<String, Object>) it.next();
					endLocationMap = (Map<String, Object>) legsMap.get("end_location");
					if (endLocationMap == null)
						continue;
					endLatLng = new LatLng(
							Util.toNumber(endLocationMap.get("lat")).floatValue(),
							Util.toNumber(endLocationMap.get("lng")).floatValue());
					// Points whose latitude or longitude equals Integer.MIN_VALUE are left out of
					// the line.
					if (endLatLng.latitude != Integer.MIN_VALUE && endLatLng.longitude != Integer.MIN_VALUE)
						polylineList.add(endLatLng);
				}
				// The line always ends at the requested destination, as it starts at the requested
				// origin.
				polylineList.add(new LatLng(toLatLng.latitude, toLatLng.longitude));
				return true;
			} catch (Exception e) {
				// Any network, parse or cast exception, including a ClassCastException from an
				// unexpected JSON shape, yields false and no callback.
				return false;
			} finally {
				// Reader and connection are released whether the task succeeded or not.
				try { if (br != null) br.close(); } catch (IOException ioe) {/*  */}
				try { if (httpURLConnection != null) httpURLConnection.disconnect(); } catch (Exception e) {/*  */}
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// With the activity collected there is nothing to update, not even the progress
			// indicator.
			if (activity.get() == null)
				return;
			activity.get().hideProgress();
			if (!result)
				return;
			// A finishing activity still gets its progress hidden but receives no route.
			if (activity.get() == null || activity.get().isFinishing())
				return;
			activity.get().onDirectionsFound(polylineList);
		}
	}
	
	/**
	 * ログ出力用（現在は何も出力しません）。
	 */
	private static void log(String mes) {
	}
	
}
