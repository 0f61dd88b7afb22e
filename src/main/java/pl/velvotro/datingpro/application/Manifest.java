/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package pl.velvotro.datingpro.application;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="pl.velvotro.datingpro.permission.C2D_MESSAGE";
	}
}
