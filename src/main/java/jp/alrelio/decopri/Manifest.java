/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package jp.alrelio.decopri;

public final class Manifest {
	public static final class permission {
	  public static final java.lang.String C2D_MESSAGE="jp.alrelio.decopri.permission.C2D_MESSAGE";
	}
}
