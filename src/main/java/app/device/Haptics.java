/*
 * Wraps the platform's vibrator service: create binds a platform, vibrate fetches the service from
 * its context on first use, and setHost hands a host to the activity behind that context.
 */
package app.device;

import android.content.Context;
import android.os.Vibrator;

import app.image.host.HostBase;
import app.platform.GamePlatform;
import com.dalretra.android.GameActivity;

public final class Haptics {

	private GamePlatform provider;
	private Vibrator vibrator = null;

	public static Haptics create(GamePlatform platform) {
		Haptics vp = new Haptics();
		vp.provider = platform;

		return vp;
	}

	public final void vibrate(int duration) {
		if (vibrator == null) {
			// Fetched once and cached, so create must have set a platform before the first call.
			vibrator = (Vibrator)provider.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		}
		// A negative duration does nothing and zero stops any current vibration.
		if (duration < 0) {
			return;
		} else if (duration == 0) {
			vibrator.cancel();
		} else {
			vibrator.vibrate(duration);
		}
	}

	public final void setHost(HostBase host) {
		if (provider == null) {
			throw new IllegalThreadStateException();
		}
		
		((GameActivity)(provider.getContext())).setGame(host);
	}
}
