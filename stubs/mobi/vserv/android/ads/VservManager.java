// Stand-in for the ad SDK: no network; every request is filled on the main thread.
package mobi.vserv.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VservManager {
  private VservManager() {
  }

  public static VservManager getInstance(Context context) {
    return new VservManager();
  }

  public void getAd(final String zoneId, final AdLoadCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onLoadSuccess(new VservAd(zoneId)));
  }
}
