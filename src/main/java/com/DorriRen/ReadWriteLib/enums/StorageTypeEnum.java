/*
 * Names the kinds of storage backend a caller can choose.
 */
package com.DorriRen.ReadWriteLib.enums;

public enum StorageTypeEnum {
	
	SHARED_PREFERENCES,
	INTERNAL_STORAGE,
	EXTERNAL_STORAGE,
	SQLLITE_DATABASE
}
