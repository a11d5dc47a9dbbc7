/*
 * Holds a mutable ArrayList of KeyValue entries and serves as the list that InternalStor
 * serializes. The constructor starts it empty, so callers can add entries without a null check.
 */
package com.DorriRen.ReadWriteLib.model;

import java.io.Serializable;
import java.util.ArrayList;

public class KeyValueList implements Serializable {
    private static final long serialVersionUID = 152177260265312104L;

    private ArrayList<KeyValue> mListValues;

    public ArrayList<KeyValue> getListValues() {
        return mListValues;
    }

    public void setListValues(ArrayList<KeyValue> mListValues) {
        // The list is kept by reference, so later changes by the caller show up here.
        this.mListValues = mListValues;
    }
    public KeyValueList()
    {
    	this.setListValues(new ArrayList<KeyValue>());
    }
    
}
