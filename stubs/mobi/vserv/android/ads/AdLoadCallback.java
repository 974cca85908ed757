// Stand-in for the ad SDK: the callback that VservManager.getAd answers.
package mobi.vserv.android.ads;

public interface AdLoadCallback {
  void onLoadSuccess(VservAd adObj);

  void onNoFill();

  void onLoadFailure();
}
