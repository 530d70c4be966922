/*
 * Stores Serializable objects with Java serialization, either in the app-private files directory
 * through the Context file API or as a File under the cache directory, and reads them back.
 * Failures never surface as exceptions: archive methods return false and unarchive methods return
 * null. A name must be read from the same directory it was written to.
 */
package com.jalnovan.android.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * ファイル関連機能を提供します。
 */
public class CRMFileManager {
	
	/**
	 * シリアライズ後のオブジェクトをファイルに保存します。
	 * 
	 * <ul>
	 * <li>保存先フォルダは Android OS が提供します。
	 * </ul>
	 * 
	 * @param obj 保存対象のオブジェクト
	 * @param fileName 保存ファイル名
	 * @return 保存に成功したら true、失敗したら false
	 */
	public static boolean archiveObjectToFilesDir(Serializable obj, String fileName) {
		// The earlier file is removed first, so after a failed write the old object is gone, and a
		// partly written file fails to deserialize and reads back as null.
		CRMApplication.getContext().deleteFile(fileName);
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(CRMApplication.getContext().openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(obj);
			return true;
		} catch (Exception e) {
			// Any exception, such as NotSerializableException from a field of obj, yields false
			// instead of propagating.
			return false;
		} finally {
			try { if (oos != null) oos.close(); } catch (IOException ioe) {/*  */}
		}
	}
	
	/**
	 * ファイルに保存したオブジェクトを取得します。
	 * 
	 * @param fileName 取得対象のオブジェクトを保存したファイル名
	 * @return 存在しなければ null、存在すればデシリアライズ済みのオブジェクトを返却します。
	 */
	public static Object unarchiveObjectFromFilesDir(String fileName) {
		ObjectInputStream ois = null;
		try {
			// A missing file, a corrupt stream or a class that no longer matches the stored data
			// all reach the catch below; a stored null also reads back as null, so callers can't
			// tell these cases apart.
			ois = new ObjectInputStream(CRMApplication.getContext().openFileInput(fileName));
			Object obj = ois.readObject();
			return obj;
		} catch (Exception e) {
			return null;
		} finally {
			try { if (ois != null) ois.close(); } catch (IOException ioe) {/*  */}
		}
	}
	
	/**
	 * シリアライズ後のオブジェクトをキャッシュフォルダのファイルに保存します。
	 * 
	 * <ul>
	 * <li>保存先フォルダは Android OS が提供します。
	 * <li>保存先フォルダはシステムが自動的に削除することがあります。
	 * </ul>
	 * 
	 * @param obj 保存対象のオブジェクト
	 * @param fileName 保存ファイル名
	 * @return 保存に成功したら true、失敗したら false
	 */
	public static boolean archiveObjectToCacheDir(Serializable obj, String fileName) {
    	deleteObjectFromCacheDir(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(CRMApplication.getContext().getCacheDir(), fileName));
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
			// Closing the object stream here flushes its buffered bytes before true is returned;
			// the finally block then closes the already closed file stream again.
			oos.close();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { if (fos != null) fos.close(); } catch (IOException ioe) {/*  */}
		}
	}
	
	/**
	 * キャッシュフォルダのファイルに保存したオブジェクトを取得します。
	 * 
	 * @param fileName 取得対象のオブジェクトを保存したファイル名
	 * @return 存在しなければ null、存在すればデシリアライズ済みのオブジェクトを返却します。
	 */
	public static Object unarchiveObjectFromCacheDir(String fileName) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(new File(CRMApplication.getContext().getCacheDir(), fileName));
			ObjectInputStream ois = new ObjectInputStream(fis);
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			return null;
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException ioe) {/*  */}
		}
	}
	
	/**
	 * キャッシュフォルダのファイルに保存したオブジェクトを削除します。
	 * 
	 * @param fileName 削除対象のオブジェクトを保存したファイル名
	 * @return 削除に成功したら true
	 */
	public static boolean deleteObjectFromCacheDir(String fileName) {
		// Returns false when the file doesn't exist as well as when deletion fails.
		try {
			File f = new File(CRMApplication.getContext().getCacheDir(), fileName);
			return f.delete();
		} catch (Exception e) {
			return false;
		}
	}
	
}
