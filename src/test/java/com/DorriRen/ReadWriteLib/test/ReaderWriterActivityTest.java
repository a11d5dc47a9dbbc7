/*
 * Drives the activity end to end: it types a message, clicks the button, then checks both the
 * shown output and what Storage holds under key test33 in the SQLite store. The stored value must
 * differ from the typed text yet decrypt back to it.
 */
package com.DorriRen.ReadWriteLib.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.crypt.SimpleCripto;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 17: the button encrypts the input, stores it in SQLite, reads it back and shows it decrypted. */
@RunWith(RobolectricTestRunner.class)
public class ReaderWriterActivityTest {

	@Test
	public void buttonShowsTheInputBackAndStoresItEncrypted() throws Exception {
		ReaderWriterActivity activity = Robolectric.buildActivity(ReaderWriterActivity.class).setup().get();
		activity.inputEdit.setText("Tajna poruka 42");
		activity.findViewById(com.DorriRen.ReadWriteLib.R.id.btnGet).performClick();

		assertEquals("Tajna poruka 42", activity.outputEdit.getText().toString());
		String stored = Storage.getValue("test33", StorageTypeEnum.SQLLITE_DATABASE, activity, String.class);
		// The assertion message is the stored value itself, so a failure prints what was actually
		// kept.
		assertFalse(stored, stored.contains("Tajna"));
		assertEquals("Tajna poruka 42", SimpleCripto.decrypt(stored));
	}
}
