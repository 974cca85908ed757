// Stand-in for the ad SDK: thrown by VservAd.show when the container already holds a view.
package mobi.vserv.android.ads;

public class ViewNotEmptyException extends Exception {
  public ViewNotEmptyException() {
    super("The ad container is not empty");
  }
}
