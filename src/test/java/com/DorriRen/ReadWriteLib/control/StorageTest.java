/*
 * Runs Storage through each of its four backends, and Cache, under Robolectric. The tests check
 * writes, overwrites, the value each backend returns for a missing key, the external backend's
 * dependence on the storage state, and cache versioning and removal.
 */
package com.DorriRen.ReadWriteLib.control;

import static com.DorriRen.ReadWriteLib.enums.StorageTypeEnum.EXTERNAL_STORAGE;
import static com.DorriRen.ReadWriteLib.enums.StorageTypeEnum.INTERNAL_STORAGE;
import static com.DorriRen.ReadWriteLib.enums.StorageTypeEnum.SHARED_PREFERENCES;
import static com.DorriRen.ReadWriteLib.enums.StorageTypeEnum.SQLLITE_DATABASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 15 and 16: Storage on its four backends, and Cache. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	private Context context;

	/**
	 * Runs before each test, so the external backend starts mounted and writable. The test that
	 * changes the storage state relies on this reset.
	 */
	@Before
	public void mountExternalStorage() {
		context = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void everyBackendKeepsOverwritesAndDefaultsItsKeys() {
		// The expected defaults differ by backend. Shared preferences give an empty string and 0,
		// the two file backends give null, and the database gives the text 0 and the number 0.
		check(SHARED_PREFERENCES, "", 0);
		check(INTERNAL_STORAGE, null, null);
		check(EXTERNAL_STORAGE, null, null);
		check(SQLLITE_DATABASE, "0", 0);
	}

	private void check(StorageTypeEnum type, String missingText, Integer missingNumber) {
		assertEquals(type + " before any write", missingText, Storage.getValue("a", type, context, String.class));
		Storage.setValue("a", "prvi", type, context);
		Storage.setValue("b", "drugi", type, context);
		Storage.setValue("n", 7, type, context);
		assertEquals(type.name(), "prvi", Storage.getValue("a", type, context, String.class));
		assertEquals(type.name(), "drugi", Storage.getValue("b", type, context, String.class));
		assertEquals(type.name(), Integer.valueOf(7), Storage.getValue("n", type, context, Integer.class));

		// Overwriting one key must leave the other keys of the same backend unchanged.
		Storage.setValue("a", "novi", type, context);
		assertEquals(type.name(), "novi", Storage.getValue("a", type, context, String.class));
		assertEquals(type.name(), "drugi", Storage.getValue("b", type, context, String.class));

		assertEquals(type + " missing key", missingText, Storage.getValue("c", type, context, String.class));
		assertEquals(type + " missing key", missingNumber, Storage.getValue("c", type, context, Integer.class));
	}

	@Test
	public void externalStorageOnlyWritesWhenMountedWritable() {
		Storage.setValue("a", "prvi", EXTERNAL_STORAGE, context);
		// A read-only mount drops the write, so the first value is still read back.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Storage.setValue("a", "novi", EXTERNAL_STORAGE, context);
		assertEquals("prvi", Storage.getValue("a", EXTERNAL_STORAGE, context, String.class));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With the storage removed, reads give null even though the file was written.
		assertNull(Storage.getValue("a", EXTERNAL_STORAGE, context, String.class));
	}

	@Test
	public void cacheStoresRestoresResetsAndDeletes() {
		ArrayList<String> offers = new ArrayList<>(Arrays.asList("101", "102"));
		Cache.storeObject(context, "offers", offers, "v1");
		// isCached is true only when both the name and the stored version match.
		assertTrue(Cache.isCached(context, "offers", "v1"));
		assertFalse(Cache.isCached(context, "offers", "v2"));
		assertFalse(Cache.isCached(context, "others", "v1"));
		assertEquals(offers, Cache.restoreObject(context, "offers"));

		// ResetCache drops only the named entry.
		Cache.ResetCache(context, "offers");
		assertFalse(Cache.isCached(context, "offers", "v1"));

		Cache.storeObject(context, "offers", offers, "v1");
		// DeleteCache reports success and leaves nothing behind, so restoreObject returns null.
		assertTrue(Cache.DeleteCache(context));
		assertFalse(Cache.isCached(context, "offers", "v1"));
		assertNull(Cache.restoreObject(context, "offers"));
	}
}
