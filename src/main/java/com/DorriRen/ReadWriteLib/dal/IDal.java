/*
 * Key-value contract shared by every backend: read a typed value by key, or store one.
 */
package com.DorriRen.ReadWriteLib.dal;

public interface IDal<T> {

    public T GetValue(String key);
    public void PutValue(String key, T value);
}
