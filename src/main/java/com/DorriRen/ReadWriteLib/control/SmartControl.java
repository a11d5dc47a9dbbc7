/*
 * getValue returns the empty string for every key, and the class holds no state.
 */
package com.DorriRen.ReadWriteLib.control;

public class SmartControl {
    public SmartControl(){

    }

    public String getValue(String Key) {
        return "";
    }
}
