/*
 * Drives SecondDisplayController under Robolectric through its host activity and checks what it
 * does. Displays are added, changed and removed with ShadowDisplayManager, and the activity's
 * lifecycle and focus are stepped with ActivityController. The tests call the controller's show,
 * blank, moveTo and renew as the native side would. Results are read from NativeSide's static
 * fields, which the shadowed native methods fill, and from the dialogs and window flags
 * Robolectric records. Steps that change displays or dismiss dialogs are followed by idle, so work
 * posted on the main looper has run before anything is read.
 */
package com.garletia.browser.retroactivity;

import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_DEFAULT;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_ON;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_OWN;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_PRIVATE;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_REFUSED;
import static com.garletia.browser.retroactivity.SecondDisplayController.FLAG_VALID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Each test starts RetroActivityCommon as the host does and plays the native side's calls on
// its controller.
@RunWith(RobolectricTestRunner.class)
public class SecondDisplayControllerTest
{
   private ActivityController<RetroActivityCommon> host;
   private SecondDisplayController controller;
   /**
    * Id of the presentation display added before the activity exists; it is published as record 1,
    * after the default display.
    */
   private int second;

   @Before
   public void start()
   {
      // Added before the activity is built, so it is already present when the controller first
      // starts.
      second = addDisplay(Display.FLAG_PRESENTATION);
      host = Robolectric.buildActivity(RetroActivityCommon.class).setup();
      // Focus is given explicitly so the focus tests start from a focused window.
      host.windowFocusChanged(true);
      controller = host.get().secondDisplay;
      // Runs the main looper ten milliseconds, so work the controller posted during startup has
      // reached NativeSide before any test reads it.
      idle(10);
   }

   @Test
   public void publishesEveryDisplay()
   {
      // The default display keeps Robolectric's default 320x470 dp at mdpi, where one dp is one
      // pixel, and only it carries FLAG_OWN and FLAG_DEFAULT.
      assertRecord(0, 0, FLAG_OWN | FLAG_DEFAULT | FLAG_VALID | FLAG_ON, 320, 470);
      // FLAG_PRESENTATION on the platform display adds no FLAG_PRIVATE; the size comes from the
      // mdpi qualifiers in addDisplay.
      assertRecord(1, second, FLAG_VALID | FLAG_ON, 1920, 1080);
      assertEquals("Built-in screen", NativeSide.displays.get(1).name);
      assertEquals("", NativeSide.displays.get(1).model);

      // Display.FLAG_PRIVATE on the platform display is what adds FLAG_PRIVATE to its record, as
      // record 2 shows.
      int third = addDisplay(Display.FLAG_PRIVATE);
      // New qualifiers republish the second display's size in place, at the same index.
      ShadowDisplayManager.changeDisplay(second, "w1280dp-h720dp");
      idle(10);
      assertRecord(1, second, FLAG_VALID | FLAG_ON, 1280, 720);
      assertRecord(2, third, FLAG_VALID | FLAG_ON | FLAG_PRIVATE, 1920, 1080);
      ShadowDisplayManager.removeDisplay(third);
      idle(10);
      assertEquals(2, NativeSide.displays.size());

      // A rotation is handled by the activity itself and publishes the new size.
      RetroActivityCommon activity = host.get();
      RuntimeEnvironment.setQualifiers("+land");
      host.configurationChange();
      idle(10);
      assertSame(activity, host.get());
      assertRecord(0, 0, FLAG_OWN | FLAG_DEFAULT | FLAG_VALID | FLAG_ON, 470, 320);

      // With the third display removed, eight more make ten in all, yet eight records are
      // expected, so the published list stops at eight; displays with no platform flags are still
      // listed.
      for (int i = 0; i < 8; i++)
         addDisplay(0);
      idle(10);
      assertEquals(8, NativeSide.displays.size());
   }

   @Test
   public void showsTheVideoOnTheAskedDisplay()
   {
      // show takes a 1-based index into the published records and a request number: 2 picks record
      // 1, the second display, and 7 comes back to nativeSurfaceChanged with the surface.
      controller.show(2, 7);
      Presentation shown = presentation();
      assertEquals(second, shown.getDisplay().getDisplayId());
      surface(shown, 1920, 1080);
      assertEquals(1920, NativeSide.width);
      assertEquals(1080, NativeSide.height);
      assertEquals(7, NativeSide.request);
      // No HDR capabilities are set yet, so the peak reaches the native side as zero.
      assertEquals(0, NativeSide.peakNits, 0);

      // Dismissed from outside after it had a surface: shown again, now with HDR.
      shadowOf(display(second)).setDisplayHdrCapabilities(second, 1000, 500, 0.1f,
            Display.HdrCapabilities.HDR_TYPE_HDR10);
      shown.dismiss();
      idle(10);
      Presentation again = presentation();
      assertNotSame(shown, again);
      surface(again, 1920, 1080);
      // The peak passed on is the maximum luminance, 1000 of the 1000, 500 and 0.1 set above, read
      // when the new presentation gets its surface.
      assertEquals(1000, NativeSide.peakNits, 0);

      // Dismissed before it had a surface: the display is refused.
      controller.show(0, 0);
      controller.show(2, 7);
      // This presentation never received surfaceChanged, which is what leads to refusal instead of
      // a second showing.
      presentation().dismiss();
      idle(10);
      assertNull(presentation());
      assertRecord(1, second, FLAG_VALID | FLAG_ON | FLAG_REFUSED, 1920, 1080);

      // An index past the list is ignored; 0 takes the presentation down.
      controller.show(3, 7);
      assertNull(presentation());
      // A refused display still takes an explicit show: the presentation comes back although the
      // record was marked refused.
      controller.show(2, 7);
      assertTrue(presentation().isShowing());
      controller.show(0, 0);
      assertNull(presentation());
   }

   @Test
   public void handsTouchesToTheNativeSide()
   {
      // Request 0 is enough here; touches depend on the surface, not on the request.
      controller.show(2, 0);
      SurfaceView view = view(presentation());
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 200));
      // A touch before the view has a surface reaches nothing on the native side.
      assertTrue(NativeSide.touches.isEmpty());

      surface(presentation(), 1920, 1080);
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 200));
      assertTouches("[pointer 0 down at 300,200]");
      // Pointer index 1, which the helper gives id 3, goes up; both pointers are still reported,
      // the lifted one as up.
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP |
            1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 300, 200, 10, 20));
      assertTouches("[pointer 0 down at 300,200, pointer 3 up at 10,20]");
      // A cancel reports every pointer as up, pointer 0 included.
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 300, 200, 10, 20));
      assertTouches("[pointer 0 up at 300,200, pointer 3 up at 10,20]");
      // Each batch carries the generation of the surface it was made on, here the current one.
      assertEquals(NativeSide.generation, NativeSide.touchGeneration);
   }

   @Test
   public void renewsOnlyTheCurrentSurface()
   {
      controller.show(2, 0);
      surface(presentation(), 1920, 1080);
      surface(presentation(), 1920, 1080);
      SurfaceView view = view(presentation());
      // Two surfaceChanged calls raised NativeSide.generation to 2; renewing generation 1 names an
      // older surface and leaves the view alone.
      controller.renew(NativeSide.generation - 1);
      assertEquals(View.VISIBLE, view.getVisibility());
      // Renewing the current generation hides the view; within ten milliseconds of looper time it
      // is visible again.
      controller.renew(NativeSide.generation);
      assertEquals(View.INVISIBLE, view.getVisibility());
      idle(10);
      assertEquals(View.VISIBLE, view.getVisibility());
   }

   @Test
   public void blanksTheAskedDisplays()
   {
      int third = addDisplay(Display.FLAG_PRESENTATION);
      int off = addDisplay(Display.FLAG_PRESENTATION);
      // Still a presentation display, but switched off.
      shadowOf(display(off)).setState(Display.STATE_OFF);
      int plain = addDisplay(0);
      int fourth = addDisplay(Display.FLAG_PRESENTATION);
      idle(10);
      controller.show(2, 0);
      // Trace: 0 is the activity's own display, second carries the video, off is switched off and
      // plain has no presentation flag, so only third and fourth get a blank.
      controller.blank(new int[] {0, second, third, off, plain, fourth});
      assertEquals("[" + third + ", " + fourth + "]", shownOn().toString());
      Dialog blank = blankOn(third);
      // Blanks are not cancelable and their windows do not take focus.
      assertFalse(shadowOf(blank).isCancelable());
      assertTrue((blank.getWindow().getAttributes().flags &
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

      // Moving to a display takes its blank down.
      controller.moveTo(fourth, 0);
      assertEquals("[" + third + "]", shownOn().toString());
      // A null list takes every blank down.
      controller.blank(null);
      assertTrue(shownOn().isEmpty());

      // A first dismissal from outside is retried, a second marks the display failed.
      controller.blank(new int[] {third});
      blankOn(third).dismiss();
      idle(10);
      // After the first outside dismissal the blank on third is back up.
      assertEquals("[" + third + "]", shownOn().toString());
      blankOn(third).dismiss();
      idle(10);
      // The second dismissal is not retried.
      assertTrue(shownOn().isEmpty());
   }

   @Test
   public void movesToAnotherDisplay()
   {
      ShadowActivity activity = shadowOf(host.get());
      // moveTo starts a fresh RetroActivityCommon with the target as launch display; 5 is the
      // request number of this move.
      controller.moveTo(second, 5);
      ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
      assertEquals(RetroActivityCommon.class.getName(),
            started.intent.getComponent().getClassName());
      // Flags are compared exactly, so NEW_TASK is the only intent flag set.
      assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.intent.getFlags());
      assertEquals(second, ActivityOptions.fromBundle(started.options).getLaunchDisplayId());

      // No display has id 99, so nothing is started and request 6 is reported through
      // nativeMoveFailed.
      controller.moveTo(99, 6);
      assertNull(activity.getNextStartedActivityForResult());
      assertEquals("[6]", NativeSide.moveFailed.toString());
   }

   @Test
   public void keepsFocusAfterAMove()
   {
      // Focus lost with no move pending: nothing to do.
      host.windowFocusChanged(false);
      idle(100);
      assertFalse(unfocusable());

      // After a move to its own display, losing focus makes the window unfocusable; about two
      // seconds of looper time later it is focusable again.
      moveAndLoseFocus();
      assertTrue(unfocusable());
      idle(2000);
      assertFalse(unfocusable());

      // Stopping clears it.
      moveAndLoseFocus();
      assertTrue(unfocusable());
      host.pause().stop();
      assertFalse(unfocusable());
   }

   @Test
   public void countsATopResumedSwitchAsAMove()
   {
      // A top-resumed switch, lost then regained, arms the same focus handling as moveTo, with no
      // moveTo call.
      host.topActivityResumed(false);
      host.topActivityResumed(true);
      host.windowFocusChanged(false);
      idle(100);
      assertTrue(unfocusable());
   }

   @Test
   public void stopsAndStartsAgain()
   {
      int third = addDisplay(Display.FLAG_PRESENTATION);
      idle(10);
      // Second becomes refused by a dismissal before any surface, and third is blanked, to check
      // what survives a stop.
      controller.show(2, 0);
      presentation().dismiss();
      idle(10);
      assertRecord(1, second, FLAG_VALID | FLAG_ON | FLAG_REFUSED, 1920, 1080);
      controller.blank(new int[] {third});
      assertEquals("[" + third + "]", shownOn().toString());

      // Stopping takes every blank down.
      host.pause().stop();
      assertTrue(shownOn().isEmpty());
      // On restart the refusal is cleared, the video returns on second from the earlier show(2,
      // 0), and the blank on third is put back.
      host.restart().start();
      idle(10);
      assertRecord(1, second, FLAG_VALID | FLAG_ON, 1920, 1080);
      assertEquals(second, presentation().getDisplay().getDisplayId());
      assertEquals("[" + third + "]", shownOn().toString());
   }

   // A display beside the default one, with the given flags.
   private static int addDisplay(int flags)
   {
      // The mdpi qualifier makes dp equal pixels, so every added display is 1920x1080 pixels until
      // changed.
      int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp-mdpi");
      shadowOf(display(id)).setFlags(flags);
      return id;
   }

   private static Display display(int id)
   {
      return RuntimeEnvironment.getApplication().getSystemService(DisplayManager.class)
            .getDisplay(id);
   }

   private static void idle(int ms)
   {
      // idleFor advances the main looper's clock, running posted and delayed messages as they fall
      // due, so timed work runs without real waiting.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
   }

   private static void assertRecord(int index, int id, int flags, int width, int height)
   {
      NativeSide.Record record = NativeSide.displays.get(index);
      assertEquals(id, record.id);
      assertEquals(flags, record.flags);
      assertEquals(width, record.width);
      assertEquals(height, record.height);
   }

   // The showing presentation of the video, the one with a SurfaceView.
   private static Presentation presentation()
   {
      for (Dialog dialog : ShadowDialog.getShownDialogs())
      {
         // getShownDialogs keeps dialogs dismissed since the last reset, so isShowing filters them
         // out; null means no video presentation is up.
         if (dialog.isShowing() && content(dialog) instanceof SurfaceView)
            return (Presentation) dialog;
      }
      return null;
   }

   private static View content(Dialog presentation)
   {
      // The content frame's first child is the view the dialog was given; a SurfaceView marks the
      // video presentation.
      return ((ViewGroup) presentation.findViewById(android.R.id.content)).getChildAt(0);
   }

   private static SurfaceView view(Dialog presentation)
   {
      return (SurfaceView) content(presentation);
   }

   // The displays blanked now.
   private static List<Integer> shownOn()
   {
      List<Integer> ids = new ArrayList<Integer>();
      for (Dialog dialog : ShadowDialog.getShownDialogs())
      {
         // Every other showing dialog is counted as a blank and read as a Presentation for its
         // display id.
         if (dialog.isShowing() && !(content(dialog) instanceof SurfaceView))
            ids.add(((Presentation) dialog).getDisplay().getDisplayId());
      }
      return ids;
   }

   private static Dialog blankOn(int id)
   {
      for (Dialog dialog : ShadowDialog.getShownDialogs())
      {
         // Matches on display id alone, so on the display carrying the video this returns the
         // video presentation.
         if (dialog.isShowing() && ((Presentation) dialog).getDisplay().getDisplayId() == id)
            return dialog;
      }
      return null;
   }

   private static void surface(Presentation presentation, int width, int height)
   {
      // Calls the view's SurfaceHolder callbacks with format 0 and the given size, which is what
      // reaches nativeSurfaceChanged.
      shadowOf(view(presentation)).getFakeSurfaceHolder()
            .emitSurfaceChanged(0, width, height);
   }

   // Pointers with ids 0, 3, 6... at the given x, y pairs.
   private static MotionEvent touch(int action, float... xy)
   {
      // Two floats per pointer: touch(a, 300, 200, 10, 20) gives pointer 0 at 300,200 and pointer
      // 3 at 10,20.
      int count = xy.length / 2;
      MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
      MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
      for (int i = 0; i < count; i++)
      {
         properties[i] = new MotionEvent.PointerProperties();
         properties[i].id = i * 3;
         coords[i] = new MotionEvent.PointerCoords();
         coords[i].x = xy[i * 2];
         coords[i].y = xy[i * 2 + 1];
      }
      return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
   }

   private static void assertTouches(String expected)
   {
      // Compares the text form of the latest batch, so only the newest nativeTouches call counts.
      assertEquals(expected, NativeSide.touches.toString());
   }

   // A move to our own display, then focus lost there for a few frames.
   private void moveAndLoseFocus()
   {
      // Focus is regained first so the loss that follows is a fresh change after the move.
      host.windowFocusChanged(true);
      controller.moveTo(Display.DEFAULT_DISPLAY, 0);
      host.windowFocusChanged(false);
      idle(100);
   }

   private boolean unfocusable()
   {
      // Reads FLAG_NOT_FOCUSABLE from the activity window's current layout parameters.
      return (host.get().getWindow().getAttributes().flags &
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0;
   }
}
