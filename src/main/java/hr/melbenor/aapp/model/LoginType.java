/*
 * Login methods with fixed integer codes 0 to 3, stored in shared preferences; ConvertToEnum maps
 * any other code to NotLoggedIn.
 */
package hr.melbenor.aapp.model;

public enum LoginType {

	NotLoggedIn(0),
	Basic(1),
	Facebook(2),
	GooglePlus(3);
	
	private int _type;
	
	private LoginType(int type) {
		_type = type;
	}
	
	public int getType() {
		return _type;
	}
	
	public static LoginType ConvertToEnum(int type) {
		LoginType retVal = NotLoggedIn;
		
		if( type == Basic.getType() ) retVal = Basic; else
		if( type == Facebook.getType() ) retVal = Facebook; else
		if( type == GooglePlus.getType() ) retVal = GooglePlus;
		
		return retVal;
	}
}
