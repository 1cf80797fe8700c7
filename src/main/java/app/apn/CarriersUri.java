/*
 * Holds the content URI of the telephony carriers table, which ApnProvider.insertApn inserts into.
 */
package app.apn;

import android.net.Uri;

/**
 * <p>
 * Description:APN访问Uri<br>
 * </p>
 */
public final class CarriersUri {
	public static Uri carriersUri = Uri.parse("content://telephony/carriers");

}
