/* Stand-in for Google+ Person (not served): the profile of the signed-in Google account,
 * built by a run or a test and handed to PlusClient.setSignedInAccount. */
package com.google.android.gms.plus.model.people;

public class Person {

	public static class Name {
		private final String mGivenName;
		private final String mFamilyName;

		public Name(String givenName, String familyName) {
			mGivenName = givenName;
			mFamilyName = familyName;
		}

		public String getGivenName() {
			return mGivenName;
		}

		public String getFamilyName() {
			return mFamilyName;
		}
	}

	private final String mId;
	private final String mDisplayName;
	private final Name mName;

	public Person(String id, String displayName, String givenName, String familyName) {
		mId = id;
		mDisplayName = displayName;
		mName = new Name(givenName, familyName);
	}

	public String getId() {
		return mId;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public Name getName() {
		return mName;
	}
}
