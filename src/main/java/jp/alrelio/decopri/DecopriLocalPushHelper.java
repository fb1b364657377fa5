/*
 * Local push storage bound to LOCAL_PUSH_DATA, which is both its table and database name.
 */
package jp.alrelio.decopri;

import android.content.Context;

public class DecopriLocalPushHelper extends DecopriLocalPushHelperBase {
	static final String TABLE_NAME = "LOCAL_PUSH_DATA";
	static final int DB_VERSION = 1;
	
	public DecopriLocalPushHelper(Context c) {
		super(c, TABLE_NAME, DB_VERSION);
	}
}
