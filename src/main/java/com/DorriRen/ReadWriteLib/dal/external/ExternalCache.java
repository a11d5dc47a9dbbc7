/*
 * Saves each value as its own file, named key plus ".dat", under Android/data/<package>/cache on
 * external storage, with FileHelper doing the serialization. getFile creates that directory when
 * it is absent, so every method, fileExists included, may create it.
 */
package com.DorriRen.ReadWriteLib.dal.external;

import android.content.Context;
import android.os.Environment;

import com.DorriRen.ReadWriteLib.Utils.FileHelper;
import com.DorriRen.ReadWriteLib.dal.IDal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class ExternalCache<T> extends ExternalBase implements IDal<T> {
    private Class<? extends Serializable> retType;

    public ExternalCache(Context context, Class<? extends Serializable> retType) {
        super(context);
        this.retType=retType;
    }

    private File getFile() {
        File file = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + getContext().getPackageName() + "/cache/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Deletes the cache directory through FileHelper and returns FileHelper's result.
     */
    public boolean RemoveDirectory() {
        File path = getFile();
        return FileHelper.deleteDirectory(path);
    }

    public boolean fileExists(String key) {

        File temp = new File(getFile() + "/" + key + ".dat");
        return temp.exists();
    }

    @Override
    public T GetValue(String key){
        try {

            // Any read or deserialization error is printed, and the method then returns null.
            return (T) FileHelper.FileReader(getFile() + "/" + key + ".dat");
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void PutValue(String key, T value) {
        try {
            // Write errors are printed and not rethrown, so the caller gets no signal of failure.
            FileHelper.FileWrite(value, getFile() + "/" + key + ".dat");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



}
