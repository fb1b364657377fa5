/*
 * Lazily created singleton holding the last received URL scheme string. getUrlScemeData hands it
 * out once and clears it, returning an empty string when it is null or empty.
 */
package jp.alrelio.decopri;

public class DecopriUrlSchemeData {
	private static DecopriUrlSchemeData instance = null;
	private String mData;	

	private DecopriUrlSchemeData() {

	}
	
	public static DecopriUrlSchemeData getInstance() {
		if(instance == null) {
			instance = new DecopriUrlSchemeData();
		}
		return instance;
	}
	
	public String getUrlScemeData() {
		String result = "";
		if(mData != null && !mData.isEmpty()) {
			result = mData;
			mData = null;
		}
		return result;
	}	
	
	public String getUrlScemeDataNoClear() {return mData;}
	public void   setUrlScemeData(String urlScemeData) {mData = urlScemeData;}
	public void   clearUrlScemeData() {mData = "";}
}
