/*
 * Caches Serializable objects as files on external storage and records a tag for each cache name
 * in the SQLite key-value table. storeObject writes the file, then the tag. isCached is true only
 * when the file exists and the stored tag equals the name passed in. restoreObject reads the file
 * back, ResetCache blanks the tag, and DeleteCache removes the whole cache directory.
 */
package com.DorriRen.ReadWriteLib.control;

import android.content.Context;

import com.DorriRen.ReadWriteLib.dal.IDal;
import com.DorriRen.ReadWriteLib.dal.external.ExternalCache;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;

import java.io.Serializable;

public class Cache {
	public static Boolean isCached(Context context, String cacheName, String NameFile){
        String cacheValue=Storage.getValue(cacheName, StorageTypeEnum.SQLLITE_DATABASE, context, String.class);
        ExternalCache<Serializable> externalCache = new ExternalCache<Serializable>(context, Serializable.class);

		// The file check comes first, so a recorded tag whose file is gone counts as a miss.
		if (!externalCache.fileExists(cacheName)) return false;

		if (cacheValue != null && !cacheValue.equals("")){
            if (cacheValue.equals(NameFile)){
                return true;
            }
            else return false;
        }
        return false;
	}

	public static void storeObject(Context context, String cacheName, Serializable pojo, String cacheValue){

		IDal<Serializable> external = new ExternalCache<Serializable>(context, pojo.getClass());
		external.PutValue(cacheName, pojo);
        Storage.setValue(cacheName, cacheValue, StorageTypeEnum.SQLLITE_DATABASE, context);
	}

	public static Serializable restoreObject(Context context, String cacheName){
		IDal<Serializable> external=new ExternalCache<Serializable>(context,Serializable.class);
		return external.GetValue(cacheName);
	}

	public static boolean DeleteCache(Context context) {
		ExternalCache<Serializable> externalCache = new ExternalCache<Serializable>(context, Serializable.class);
		return externalCache.RemoveDirectory();
	}

    public static void ResetCache(Context context, String cacheName){

        // The SQLite backend reads an empty stored text back as "0", so after a reset isCached
        // fails for any name but "0".
        Storage.setValue(cacheName, "", StorageTypeEnum.SQLLITE_DATABASE, context);
    }
}
