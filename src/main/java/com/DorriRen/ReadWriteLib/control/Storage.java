/*
 * Routes key-value reads and writes to one of four backends chosen by StorageTypeEnum, building a
 * new backend object on every call. getValue gives the backend the requested class so that it can
 * convert or cast the stored value. setValue passes null as the class, which DbSqlLite and
 * ExternalStor never read when writing.
 */
package com.DorriRen.ReadWriteLib.control;

import android.content.Context;

import com.DorriRen.ReadWriteLib.dal.IDal;
import com.DorriRen.ReadWriteLib.dal.db.DbSqlLite;
import com.DorriRen.ReadWriteLib.dal.external.ExternalStor;
import com.DorriRen.ReadWriteLib.dal.internal.InternalStor;
import com.DorriRen.ReadWriteLib.dal.pref.SharedPref;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;

public class Storage {
    public static<T> T getValue(String key,StorageTypeEnum type, Context context, Class<T> retType) {
        T retValue = null;
        IDal dalObj = null;
        switch (type) {
            case SHARED_PREFERENCES:
                dalObj = new SharedPref(context,retType);
                break;
            case INTERNAL_STORAGE:
                dalObj = new InternalStor(context,retType);
                break;
            case EXTERNAL_STORAGE:
                dalObj = new ExternalStor(context,retType);
                break;
            case SQLLITE_DATABASE:
                dalObj = new DbSqlLite(context,retType);
                break;
        }
        // A type that matches no case leaves dalObj null, so the method returns null without
        // reading.
        if (dalObj != null)
            retValue = (T) dalObj.GetValue(key);
        return retValue;
    }

    public static <T> void setValue(String key, T value, StorageTypeEnum type, Context context) {
        IDal dalObj = null;
        switch (type) {
            case SHARED_PREFERENCES:
                dalObj = new SharedPref(context,null);
                break;
            case INTERNAL_STORAGE:
                dalObj = new InternalStor(context,null);
                break;
            case EXTERNAL_STORAGE:
                dalObj = new ExternalStor(context,null);
                break;
            case SQLLITE_DATABASE:
                dalObj = new DbSqlLite(context,null);
                break;
        }
        // The raw IDal accepts any value type, and turning it into text or bytes is left to the
        // backend.
        if (dalObj != null)
            dalObj.PutValue(key, value);

    }
}
