/*
 * Robolectric tests that drive MainActivity as a phone would and check its torch, sounds, screen
 * light, menu modes, link and ad. Each test first calls start, which sets the host's sound decoder
 * and flash feature through Start.host and then builds the activity. The helpers read the private
 * fields camera and mp by name, so renaming those fields in MainActivity breaks these tests.
 * Posted work runs here only when a test idles the main looper. The SOS and Auto flash threads run
 * on their own, so tests poll for their flash changes before checking that choosing a mode again
 * ends the old thread.
 */
package com.tellenex.glowtorch;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Start.host must run before buildActivity, so that the flash feature and the media info
   * provider are already set when setup() creates and resumes the activity.
   */
  private void start(boolean flash) {
    Start.host(flash);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  private String flashMode() {
    Camera camera = ReflectionHelpers.getField(activity, "camera");
    return camera.getParameters().getFlashMode();
  }

  private String status() {
    return ((TextView) activity.findViewById(R.id.status)).getText().toString();
  }

  /**
   * The options menu is invalidated and the looper idled so that it is rebuilt, and its titles
   * show the current mode rather than the one from the last build.
   */
  private String menuTitle(int id) {
    activity.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(activity).getOptionsMenu().findItem(id).getTitle().toString();
  }

  /** Idles the main looper, as the phone runs it, until a mode's thread has set the flash mode. */
  private void awaitFlash(String mode) throws InterruptedException {
    // Polls at most 100 times at 50 ms each, so a mode thread has about five seconds to set the
    // wanted flash mode before the assertion fails.
    for (int i = 0; i < 100 && !mode.equals(flashMode()); i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(mode, flashMode());
  }

  /** Chooses a running mode off and on while its thread sleeps in a flash: that thread must end. */
  private void chooseAgainEndsOldLoop(int id, String flash) throws InterruptedException {
    // The running mode's thread is found as the one whose stack holds a frame of the named flash
    // method, so the caller must first let that thread reach the method, which awaitFlash does.
    Thread old = null;
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement frame : e.getValue()) {
        if (frame.getMethodName().equals(flash)) {
          old = e.getKey();
        }
      }
    }
    // The first click ends the mode and the second starts it again on a new thread, so the old
    // thread must still stop within the five-second join.
    shadowOf(activity).clickMenuItem(id);
    shadowOf(activity).clickMenuItem(id);
    old.join(5000);
    assertFalse(old.isAlive());
  }

  private void assertSound(int id) {
    MediaPlayer player = ReflectionHelpers.getField(activity, "mp");
    DataSource sound = shadowOf(player).getDataSource();
    // The expected source is an android.resource URI made from the package and the raw resource
    // id, e.g. .../glowtorch/ followed by the id of light_switch_on.
    assertEquals(DataSource.toDataSource("android.resource://com.tellenex.glowtorch/" + id), sound);
  }

  @Test
  public void startTurnsTorchOn() {
    start(true);
    assertEquals(FLASH_MODE_TORCH, flashMode());
    assertSound(R.raw.light_switch_on);
  }

  @Test
  public void tapSwitchesTorch() {
    start(true);
    View button = activity.findViewById(R.id.background);
    button.performClick();
    assertEquals(FLASH_MODE_OFF, flashMode());
    assertEquals(R.drawable.off, shadowOf(button.getBackground()).getCreatedFromResId());
    assertSound(R.raw.light_switch_off);
    button.performClick();
    assertEquals(FLASH_MODE_TORCH, flashMode());
    assertEquals(R.drawable.on, shadowOf(button.getBackground()).getCreatedFromResId());
  }

  @Test
  public void screenIsTheTorchWithoutFlash() {
    ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    // Brightness is set to 100 before start so that the test can check, after pause, that the
    // activity put back the value it found.
    Settings.System.putInt(resolver, SCREEN_BRIGHTNESS, 100);
    start(false);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    // Without a flash, the activity raises the system brightness to 255 and the window brightness
    // to 1f, the full value.
    assertEquals(255, Settings.System.getInt(resolver, SCREEN_BRIGHTNESS, -1));
    assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
    View torch = activity.findViewById(R.id.screenTorch);
    activity.findViewById(R.id.background).performClick();
    assertEquals(View.VISIBLE, torch.getVisibility());
    torch.performClick();
    assertEquals(View.GONE, torch.getVisibility());
    controller.pause();
    assertFalse(lock.isHeld());
    assertEquals(100, Settings.System.getInt(resolver, SCREEN_BRIGHTNESS, -1));
  }

  @Test
  public void sosFlashesUntilChosenAgain() throws Exception {
    start(true);
    shadowOf(activity).clickMenuItem(0);
    assertEquals("SOS", status());
    assertEquals("SOS off", menuTitle(0));
    // Waiting for off and then torch shows that the SOS loop has gone through at least one flash.
    awaitFlash(FLASH_MODE_OFF);
    awaitFlash(FLASH_MODE_TORCH);
    chooseAgainEndsOldLoop(0, "flashSOSLight");
    shadowOf(activity).clickMenuItem(0);
    assertEquals("", status());
    assertEquals("SOS", menuTitle(0));
  }

  @Test
  public void autoFlashStopsOnTap() throws Exception {
    start(true);
    shadowOf(activity).clickMenuItem(1);
    assertEquals("Auto", status());
    assertEquals("Auto flash off", menuTitle(1));
    awaitFlash(FLASH_MODE_OFF);
    awaitFlash(FLASH_MODE_TORCH);
    chooseAgainEndsOldLoop(1, "flashAUTOLight");
    activity.findViewById(R.id.background).performClick();
    assertEquals("", status());
    assertEquals("Auto flash", menuTitle(1));
  }

  @Test
  public void byOpensMakersLink() {
    start(true);
    activity.findViewById(R.id.by).performClick();
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("http://www.torchmaker.example", intent.getDataString());
  }

  @Test
  public void adFillsItsContainerEmptiedFirst() {
    start(true);
    // The first ad comes from getAd's posted callback, which only runs once the looper is idled.
    shadowOf(Looper.getMainLooper()).idle();
    FrameLayout container = activity.findViewById(R.id.vserv);
    View first = container.getChildAt(0);
    // A second request must give exactly one new child, so the activity has to empty the container
    // first, because VservAd.show throws when the container is not empty.
    activity.getAD();
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(first, container.getChildAt(0));
    assertEquals(1, container.getChildCount());
    assertEquals("Ad: YOUR_ZONE_ID", ((TextView) container.getChildAt(0)).getText().toString());
  }

  @Test
  public void leavingTurnsTorchOffAndComingBackOn() {
    start(true);
    shadowOf(activity).clickMenuItem(0);
    // Pausing ends the SOS mode and turns the flash off, and stopping releases the camera (field
    // null). Restart and resume open it again with the torch on.
    controller.pause();
    assertEquals("", status());
    assertEquals(FLASH_MODE_OFF, flashMode());
    controller.stop();
    assertNull(ReflectionHelpers.getField(activity, "camera"));
    controller.restart().resume();
    assertEquals(FLASH_MODE_TORCH, flashMode());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
