// Stand-in for the ad SDK: an ad that shows a plain text naming its zone.
package mobi.vserv.android.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class VservAd {
  private final String zoneId;

  VservAd(String zoneId) {
    this.zoneId = zoneId;
  }

  public void show(Context context, ViewGroup container) throws ViewNotEmptyException {
    if (container.getChildCount() > 0) {
      throw new ViewNotEmptyException();
    }
    TextView ad = new TextView(context);
    ad.setText("Ad: " + zoneId);
    container.addView(ad);
  }
}
