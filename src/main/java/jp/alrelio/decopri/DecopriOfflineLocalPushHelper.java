/*
 * Same storage as DecopriLocalPushHelper, but on table and database OFFLINE_LOCAL_PUSH_DATA.
 */
package jp.alrelio.decopri;

import android.content.Context;

public class DecopriOfflineLocalPushHelper extends DecopriLocalPushHelperBase {
	static final String TABLE_NAME = "OFFLINE_LOCAL_PUSH_DATA";
	static final int DB_VERSION = 1;
	
	public DecopriOfflineLocalPushHelper(Context c) {
		super(c, TABLE_NAME, DB_VERSION);
	}

}
