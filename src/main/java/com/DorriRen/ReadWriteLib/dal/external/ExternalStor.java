/*
 * Keeps all of the app's key-value pairs in one serialized list file, named after the package,
 * under a data directory at the external storage root. A read loads the whole list and scans it. A
 * write loads the list, changes or appends one pair, and writes the full list back. I/O and class
 * errors are printed rather than thrown, so a failed read returns null.
 */
package com.DorriRen.ReadWriteLib.dal.external;

import android.content.Context;
import android.os.Environment;

import com.DorriRen.ReadWriteLib.Utils.FileHelper;
import com.DorriRen.ReadWriteLib.dal.IDal;
import com.DorriRen.ReadWriteLib.model.KeyValue;
import com.DorriRen.ReadWriteLib.model.KeyValueList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class ExternalStor<T> extends ExternalBase implements IDal<T> {
    private Class<T> retType;
    public ExternalStor(Context context, Class<T> retType) {
        super(context);
        this.retType=retType;
    }

    private File getExternalFile(){
        return new File(Environment.getExternalStorageDirectory() + "/data/");
    }

    @Override
    public T GetValue(String key) {

        Object result = null;
        // When isExternalStorageAvailable returns false, nothing is read and the result stays
        // null.
        if (isExternalStorageAvailable()) {
            try {
                KeyValueList lista = FindKeyValue();

                // The scan is linear, so with duplicate keys the first match wins.
                for (int i = 0; i < lista.getListValues().size(); i++) {
                    if (lista.getListValues().get(i).getKey().equals(key)) {
                        result = lista.getListValues().get(i).getValue();
                        break;
                    }
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
        // retType must be non-null here. A stored value of another class makes cast throw
        // ClassCastException, while null passes through.
        return retType.cast(result);
    }

    /**
     * Reads the package file and wraps its list in a new KeyValueList. Any exception from reading
     * goes to the caller.
     */
    public  KeyValueList FindKeyValue()
            throws FileNotFoundException, StreamCorruptedException,
            IOException, OptionalDataException, ClassNotFoundException {
        KeyValueList lista = new KeyValueList();
        lista.setListValues((ArrayList<KeyValue>) FileHelper
                .FileReader(getExternalFile() + "/" + getContext().getPackageName()));

        return lista;
    }

    @Override
    public void PutValue(String key, T value) {
        if (isExternalStorageWriteable()) {
            Boolean found = false;
            try {
                KeyValueList lista = new KeyValueList();
                File tmp = new File(getExternalFile() + "/" + getContext().getPackageName());
                // Only an existing file is loaded, so the first write starts from a new
                // KeyValueList instead of failing on a missing file.
                if (tmp.exists()) {
                    lista = FindKeyValue();

                    for (int i = 0; i < lista.getListValues().size(); i++) {
                        if (lista.getListValues().get(i).getKey().equals(key)) {
                            lista.getListValues().get(i).setValue(value);
                            found = true;
                            break;

                        }
                    }
                }
                // A new key is appended at the end; for example, writing "b" to a list holding "a"
                // gives [a, b].
                if (!found) {

                    KeyValue kv = new KeyValue();

                    kv.setKey(key);
                    kv.setValue(value);

                    lista.getListValues().add(kv);

                }
                // The whole list is rewritten, even when only one value changed.
                FileHelper
                        .FileWrite(
                                lista.getListValues(),
                                getExternalFile() + "/" + getContext().getPackageName());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }

}
