/*
 * Lists the attached displays into a direct buffer and a native callback, shows a SurfaceView on a
 * chosen display through a Presentation, restarts the activity on another display and covers
 * requested displays with black presentations. Display events, configuration changes and failures
 * all funnel into publishSoon, which publishes once on the next frame; publishMarked then decides
 * whether the activity has changed display and records that as a move. A move sets movedId and
 * bumps moves, and the focus, top-resumed and refocus callbacks use those fields to end the move
 * or to briefly make the window unfocusable while focus is lost. applyBlanks runs after every
 * publish and wish change, so blanks always follow the latest own, moved and wanted displays.
 * Calls are expected on the main thread, between onStart and onStop.
 */
package com.garletia.browser.retroactivity;

import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DeviceProductInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.Choreographer;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

// Publishes the list of displays to the native side, shows the video on a
// second display through a Presentation, moves the activity between
// displays and blanks the displays the native side asks for.
final class SecondDisplayController implements DisplayManager.DisplayListener
{
   // Flags published for each display.
   static final int FLAG_OWN = 1;
   static final int FLAG_VALID = 2;
   static final int FLAG_ON = 4;
   static final int FLAG_PRIVATE = 8;
   static final int FLAG_PHYSICAL = 16;
   static final int FLAG_REFUSED = 32;
   static final int FLAG_DEFAULT = 64;
   // Read through the hidden Display.getType().
   static final int FLAG_EXTERNAL = 128;
   static final int FLAG_INTERNAL = 256;

   /**
    * Compared only against the result of the reflected getType in readTypeFlags, where they map to
    * FLAG_INTERNAL and FLAG_EXTERNAL.
    */
   private static final int DISPLAY_TYPE_INTERNAL = 1;
   private static final int DISPLAY_TYPE_EXTERNAL = 2;

   // Buffer shared with the native side: touches from offset 0, 8 bytes
   // each, then the displays from SHARED_DISPLAYS_AT, 16 bytes each.
   private static final int SHARED_SIZE = 256;
   /**
    * Sixteen touches at 8 bytes fill bytes 0 to 127 and eight displays at 16 bytes fill 128 to
    * 255, so the two regions exactly fill SHARED_SIZE without overlapping.
    */
   private static final int SHARED_DISPLAYS_AT = 128;
   private static final int SHARED_DISPLAYS_MAX = 8;
   private static final int SHARED_TOUCHES_MAX = 16;

   /**
    * Delays in milliseconds for the handler and the pairing window used by onTopResumedChanged.
    */
   private static final int QUIET_MARK_MS = 1000;
   private static final int REFOCUS_FIRST_MS = 250;
   private static final int REFOCUS_RETRY_MS = 250;
   private static final int REFOCUS_TIMEOUT_MS = 1000;
   private static final int TOP_GAIN_WAIT_MS = 250;
   private static final int TOP_PAIR_MS = 1000;

   private static final String TAG = "GarleTia";
   /**
    * Static, so every controller writes the same memory; native byte order lets the native side
    * read the ints in place.
    */
   private static final ByteBuffer SHARED =
         ByteBuffer.allocateDirect(SHARED_SIZE).order(ByteOrder.nativeOrder());
   /**
    * Type flags per display id, kept for the life of the process; -1 from get marks an id not yet
    * read.
    */
   private static final SparseIntArray typeFlagsById = new SparseIntArray();
   private static final int[] NO_IDS = new int[0];

   /**
    * Consumes every event on a blank view.
    */
   private static final View.OnTouchListener swallowTouches = new View.OnTouchListener()
   {
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
         return true;
      }
   };

   // Display.getType() looked up once by reflection.
   private static boolean getTypeLooked;
   private static boolean getTypeLogged;
   private static Method getType;

   private final RetroActivityCommon activity;
   private final DisplayManager displayManager;
   /**
    * Two DisplayManagers built on other displays' contexts, created lazily by bare and never
    * rebuilt; bareIds holds the display each one was built on.
    */
   private final DisplayManager[] bareManagers = new DisplayManager[2];
   private final int[] bareIds = new int[2];
   private final Handler handler;
   private DisplayList published;
   private Presentation presentation;
   private Screen presentationScreen;
   private Screen surfaceOwner;

   private boolean started;
   private boolean publishPending;
   private boolean armPending;
   /**
    * Counters that delayed callbacks capture and compare: arms grows on each focus change, moves
    * on each recorded move, so a callback that sees a changed value knows it is stale.
    */
   private int arms;
   private int moves;
   /**
    * True while the window has lost focus by something other than our own refocus attempt.
    */
   private boolean lost;
   /**
    * Set when the display we were on left the list, which lets mayRefocus accept the default
    * display as the landing place.
    */
   private boolean fellBack;
   /**
    * True when the activity stopped being top resumed while it still held window focus.
    */
   private boolean topLostFocused;

   /**
    * Display the native side asked the presentation for, or -1; kept across onStop so onStart can
    * show it again.
    */
   private int wantedId = -1;
   private int wantedRequest;
   // Displays a presentation could not be shown on.
   private final SparseBooleanArray failedIds = new SparseBooleanArray();
   private int presentationId = -1;
   /**
    * Display of the move in progress, or -1 when none is pending.
    */
   private int movedId = -1;
   /**
    * Uptime of the last loss of top-resumed state, -1 after onStop.
    */
   private long topLostAt = -1;

   /**
    * refocusing means FLAG_NOT_FOCUSABLE is set by refocus; retrying means the pause between the
    * first and second attempt.
    */
   private boolean refocusing;
   private boolean retrying;

   // ---- Blanked displays ----

   private int[] blankIds = NO_IDS;
   private final SparseArray<Presentation> blanks = new SparseArray<Presentation>();
   private final SparseBooleanArray blankFailedIds = new SparseBooleanArray();
   // Blanks dismissed once already; a second dismissal counts as a failure.
   private final SparseBooleanArray blankDroppedIds = new SparseBooleanArray();

   /**
    * Runs once per publishSoon request; a list equal to the published one is not republished, but
    * may still rearm refocusing.
    */
   private final Choreographer.FrameCallback publishFrame = new Choreographer.FrameCallback()
   {
      @Override
      public void doFrame(long frameTimeNanos)
      {
         // Cleared first so any change seen from here on schedules another frame.
         publishPending = false;
         if (!started)
            return;
         final DisplayList list = listDisplays();
         if (!list.sameAs(published))
         {
            // A change beyond which display is our own gives failed
            // displays another chance.
            if (!list.sameAsBut(published, FLAG_OWN))
            {
               failedIds.clear();
               blankFailedIds.clear();
               blankDroppedIds.clear();
            }
            publishMarked(list);
            return;
         }

         // Nothing changed, yet focus is still lost: try to regain it on the display we moved to.
         if (lost)
            refocusAfterMove();
      }
   };

   /**
    * Ends the second and last attempt and forgets the move, so no further refocusing follows it.
    */
   private final Runnable refocusTimeout = new Runnable()
   {
      @Override
      public void run()
      {
         endRefocus();
         movedId = -1;
         fellBack = false;
      }
   };

   /**
    * Ends the first attempt, clearing FLAG_NOT_FOCUSABLE, then waits REFOCUS_RETRY_MS before
    * refocusRetry may try once more for REFOCUS_TIMEOUT_MS.
    */
   private final Runnable refocusFirstTimeout = new Runnable()
   {
      @Override
      public void run()
      {
         endRefocus();
         retrying = true;
         handler.postDelayed(refocusRetry, REFOCUS_RETRY_MS);
      }
   };

   private final Runnable refocusRetry = new Runnable()
   {
      @Override
      public void run()
      {
         retrying = false;
         if (lost && mayRefocus())
            refocus(REFOCUS_TIMEOUT_MS, refocusTimeout);
      }
   };

   /**
    * Started by onTopResumedChanged when a system move arrives without window focus; starts the
    * first refocus attempt unless focus returned in the meantime.
    */
   private final Runnable topGainWait = new Runnable()
   {
      @Override
      public void run()
      {
         armPending = false;
         if (lost && mayRefocus())
            refocus(REFOCUS_FIRST_MS, refocusFirstTimeout);
      }
   };

   /**
    * Posted instead of called so the dismissal finishes before a new presentation is made.
    */
   private final Runnable reshow = new Runnable()
   {
      @Override
      public void run()
      {
         if (started && wantedId >= 0)
            showOn(wantedId);
      }
   };

   private final DialogInterface.OnDismissListener onDismiss =
   new DialogInterface.OnDismissListener()
   {
      @Override
      public void onDismiss(DialogInterface di)
      {
         // Read before the fields are cleared; dismiss() clears presentation before dismissing, so
         // its own dismissals fail the check below and are ignored.
         int dismissedId = presentationId;
         Screen dismissedScreen = presentationScreen;

         // Dismissed from outside while still wanted: show again if it
         // ever got a surface, otherwise mark the display as failed.
         if (presentation == null || di != presentation)
            return;
         presentation = null;
         presentationId = -1;
         presentationScreen = null;
         // A presentation that never got a surface would likely fail again, so it is marked
         // refused rather than reshown.
         if (!started || wantedId != dismissedId)
            return;
         if (dismissedScreen.hadSurface)
            handler.post(reshow);
         else
            showFailed(dismissedId, null);
      }
   };

   private final Runnable reblank = new Runnable()
   {
      @Override
      public void run()
      {
         applyBlanks();
      }
   };

   private final DialogInterface.OnDismissListener onBlankDismiss =
   new DialogInterface.OnDismissListener()
   {
      @Override
      public void onDismiss(DialogInterface di)
      {
         // dismissBlank removes its entry before dismissing, so only dismissals from outside find
         // an index here.
         int index = blanks.indexOfValue((Presentation) di);
         if (index < 0)
            return;
         int blankedId = blanks.keyAt(index);
         blanks.removeAt(index);
         if (blankDroppedIds.get(blankedId))
            blankFailed(blankedId, null);
         else
         {
            // First dismissal: try once more.
            blankDroppedIds.put(blankedId, true);
            // Removed first so several dismissals in one pass lead to a single applyBlanks.
            handler.removeCallbacks(reblank);
            handler.post(reblank);
         }
      }
   };

   /**
    * Hands the static SHARED buffer to the native side once for each controller made.
    */
   SecondDisplayController(RetroActivityCommon activity)
   {
      this.activity = activity;
      displayManager = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
      handler = new Handler(Looper.getMainLooper());
      published = new DisplayList(0);
      nativeShare(SHARED);
   }

   void onStart()
   {
      started = true;
      lost = false;
      failedIds.clear();
      blankFailedIds.clear();
      blankDroppedIds.clear();

      // A null handler delivers display events on the calling thread's looper.
      displayManager.registerDisplayListener(this, null);
      // Publishes directly rather than through publishMarked, so starting never counts as a move.
      publish(listDisplays());
      if (wantedId >= 0)
         showOn(wantedId);
   }

   void onStop()
   {
      started = false;
      lost = false;
      topLostFocused = false;
      topLostAt = -1;

      displayManager.unregisterDisplayListener(this);
      if (refocusing || retrying)
         endRefocus();
      endTopGainWait();
      // Presentations and blanks are dismissed, but wantedId and blankIds stay, so onStart and
      // applyBlanks rebuild them.
      dismiss();
      for (int i = blanks.size() - 1; i >= 0; i--)
         dismissBlank(blanks.keyAt(i));
   }

   void onConfigurationChanged()
   {
      publishSoon();
   }

   // Called from the native side with a 1-based index into the published
   // list; 0 or less takes the presentation down.
   void show(int index, int request)
   {
      // Example: with published ids {0, 3}, index 2 selects display 3 and index 0 removes the
      // presentation.
      if (index <= 0)
      {
         wantedId = -1;
         dismiss();
         applyBlanks();
         return;
      }
      // The index refers to the last published list; anything beyond it is ignored without telling
      // the native side.
      if (index > published.ids.length)
         return;

      Display display = displayManager.getDisplay(published.ids[index - 1]);
      if (display == null || !display.isValid())
         return;
      wantedId = display.getDisplayId();
      wantedRequest = request;
      // Run before showing so a blank already covering the wanted display is dismissed first.
      applyBlanks();
      if (started)
         showOn(wantedId);
   }

   // Hides and shows the presentation's view again, which makes its
   // surface be created anew.
   void renew(int generation)
   {
      // Acts only if the generation matches the current surface, so a request made for an older
      // surface does nothing.
      final Screen screen = presentationScreen;
      if (screen == null || screen.generation != generation)
         return;
      screen.view.setVisibility(View.INVISIBLE);
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            screen.view.setVisibility(View.VISIBLE);
         }
      });
   }

   void blank(int[] ids)
   {
      // Null is stored as the empty array so the loops in applyBlanks and blankAsked need no null
      // check.
      blankIds = ids == null ? NO_IDS : ids;
      applyBlanks();
   }

   void moveTo(int displayId, int request)
   {
      Display display = displayManager.getDisplay(displayId);
      // ActivityOptions.setLaunchDisplayId needs API 26, so older systems and missing or invalid
      // displays report failure to the native side at once.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            display == null || !display.isValid())
      {
         moveFailed(displayId, request, null);
         return;
      }
      // The target's blank is removed before launching; if the launch throws, applyBlanks below
      // puts it back.
      dismissBlank(displayId);
      try
      {
         startOn(displayId);
      }
      catch (RuntimeException e)
      {
         moveFailed(displayId, request, e);
         applyBlanks();
         return;
      }
      // A deliberate move replaces any refocus in progress and any system move still being
      // tracked.
      if (refocusing || retrying)
         endRefocus();
      endTopGainWait();
      movedId = displayId;
      fellBack = false;
      moves++;
   }

   // Starts this activity again in a new task on the given display.
   private void startOn(int displayId)
   {
      Intent intent = activity.getIntent() != null
            ? new Intent(activity.getIntent()) : new Intent();
      ActivityOptions options = ActivityOptions.makeBasic();

      intent.setClass(activity, activity.getClass());
      // setFlags replaces every flag copied from the original intent, leaving only
      // FLAG_ACTIVITY_NEW_TASK.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      options.setLaunchDisplayId(displayId);
      activity.startActivity(intent, options.toBundle());
   }

   void onFocusChanged(boolean hasFocus)
   {
      // Captured so the check two frames later can tell whether another move happened meanwhile.
      final int move = moves;
      // Focus lost while we were refocusing ourselves.
      boolean interrupted = !hasFocus && (refocusing || retrying);
      // Invalidates pending refocusAfterMove and endMarkIfQuiet callbacks armed before this
      // change.
      arms++;
      armPending = false;
      handler.removeCallbacks(topGainWait);
      // Gaining focus during the pause between attempts also ends the sequence.
      if (interrupted || retrying)
         endRefocus();
      // A loss caused by our own refocus attempt does not count as lost, which stops the attempts
      // from feeding themselves.
      lost = !hasFocus && !interrupted;
      if (lost)
         topLostFocused = false;
      if (!hasFocus)
      {
         if (!interrupted)
            refocusAfterMove();
         return;
      }
      // With no move pending there is nothing to confirm.
      if (movedId < 0)
         return;
      // Focus arrived on the display we moved to: the move is done.
      afterTraversals(new Runnable()
      {
         @Override
         public void run()
         {
            Display display = activity.getWindowManager().getDefaultDisplay();
            // The move counts as done only if, two frames later, we are still started, no newer
            // move exists, the window is on movedId and still focused.
            if (started && move == moves && display != null && display.isValid() &&
                  display.getDisplayId() == movedId &&
                  activity.hasWindowFocus())
            {
               movedId = -1;
               fellBack = false;
            }
         }
      });
   }

   // Runs the action after the next two frames.
   private void afterTraversals(final Runnable action)
   {
      // The first frame callback reposts itself and the second posts the action to the handler, so
      // it runs after at least two frames have passed.
      Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback()
      {
         private boolean traversed;

         @Override
         public void doFrame(long frameTimeNanos)
         {
            if (!traversed)
            {
               traversed = true;
               Choreographer.getInstance().postFrameCallback(this);
               return;
            }
            handler.post(action);
         }
      });
   }

   private void refocusAfterMove()
   {
      // armPending keeps a single delayed check at a time; the captured arm value discards it if
      // focus changes first.
      if (armPending || !mayRefocus())
         return;
      armPending = true;
      final int arm = arms;

      afterTraversals(new Runnable()
      {
         @Override
         public void run()
         {
            if (arm != arms)
               return;
            armPending = false;
            if (!lost || !mayRefocus())
               return;
            refocus(REFOCUS_FIRST_MS, refocusFirstTimeout);
         }
      });
   }

   private boolean mayRefocus()
   {
      int own = ownDisplayId();
      // Refocusing applies only to a pending move, outside any attempt, with a window and no
      // focus, while we sit on movedId, or on the default display after our own display vanished.
      return movedId >= 0 && !refocusing && !retrying && started &&
            activity.getWindow() != null &&
            (own == movedId || own == Display.DEFAULT_DISPLAY && fellBack) &&
            !activity.hasWindowFocus();
   }

   // Makes the window not focusable until the timeout; endRefocus clears it.
   private void refocus(int timeout, Runnable on)
   {
      refocusing = true;
      // Stays set until endRefocus; the runnable given here fires after the timeout and decides
      // the next step.
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      handler.postDelayed(on, timeout);
   }

   private void endRefocus()
   {
      Window window = activity.getWindow();
      // Only cleared when refocus set it, so a window made unfocusable elsewhere is not touched.
      if (refocusing && window != null)
         window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      refocusing = false;
      retrying = false;
      handler.removeCallbacks(refocusFirstTimeout);
      handler.removeCallbacks(refocusRetry);
      handler.removeCallbacks(refocusTimeout);
   }

   // Becoming the top resumed activity on another display right after
   // losing it counts as a move made by the system.
   void onTopResumedChanged(boolean focused)
   {
      // Read before the fields change, since topLostFocused and topLostAt below describe the
      // previous call.
      int ownId = ownDisplayId();
      boolean hasFocus = activity.hasWindowFocus();
      long now = SystemClock.uptimeMillis();

      // Example: losing top at 1000 ms with no focus and regaining it on another display at 1600
      // ms is within TOP_PAIR_MS and counts as a move; with focus held, the preceding loss must
      // have happened while focused. A single listed display never counts.
      if (focused &&
            started && !refocusing &&
            ownId >= 0 && ownId != movedId &&
            published.ids.length > 1 &&
            (!hasFocus ? lost && topLostAt >= 0 &&
                  now - topLostAt <= TOP_PAIR_MS :
                  topLostFocused))
      {
         movedId = ownId;
         moves++;
         publishSoon();
         if (hasFocus)
            endMarkIfQuiet();
         else
         {
            // Blocks refocusAfterMove until topGainWait runs or is cancelled.
            armPending = true;
            handler.postDelayed(topGainWait, TOP_GAIN_WAIT_MS);
         }
      }

      // Set only when this call loses top state while the window is still focused.
      topLostFocused = !focused && hasFocus;
      if (!focused)
         topLostAt = now;
   }

   private void endTopGainWait()
   {
      handler.removeCallbacks(topGainWait);
      armPending = false;
   }

   // Forgets the move once focus has stayed put for a while.
   private void endMarkIfQuiet()
   {
      // Captured so the move is kept if another move or focus change occurs within QUIET_MARK_MS.
      final int move = moves;
      final int arm = arms;
      handler.postDelayed(new Runnable()
      {
         private boolean waited;

         @Override
         public void run()
         {
            if (move != moves || arm != arms || !activity.hasWindowFocus())
               return;
            // After the delay, waits two more frames and checks again before forgetting the move.
            if (!waited)
            {
               waited = true;
               afterTraversals(this);
               return;
            }
            movedId = -1;
            fellBack = false;
         }
      }, QUIET_MARK_MS);
   }

   private int ownDisplayId()
   {
      Display display = activity.getWindowManager().getDefaultDisplay();
      if (display == null)
         return -1;
      // An invalid own display is reported as the default display; -1 only when there is no
      // display at all.
      return display.isValid() ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
   }

   private void moveFailed(int displayId, int request, RuntimeException e)
   {
      Log.w(TAG, "[SecondDisplay] Cannot move to display " + displayId, e);
      // The request value is passed back unchanged so the native side can tell which move failed.
      nativeMoveFailed(request);
   }

   // ---- Listing and the presentation ----

   @Override
   public void onDisplayAdded(int displayId)
   {
      publishSoon();
   }

   @Override
   public void onDisplayRemoved(int displayId)
   {
      // Removing the display first takes down a presentation or blank still on it.
      if (displayId == presentationId)
         dismiss();
      dismissBlank(displayId);
      publishSoon();
   }

   @Override
   public void onDisplayChanged(int displayId)
   {
      publishSoon();
   }

   // Coalesces changes into one publish on the next frame.
   private void publishSoon()
   {
      // Many display events in one frame lead to one listing and publish.
      if (publishPending)
         return;
      publishPending = true;
      Choreographer.getInstance().postFrameCallback(publishFrame);
   }

   private DisplayList listDisplays()
   {
      Display[] displays = displayManager.getDisplays();

      Display ownDisplay = activity.getWindowManager().getDefaultDisplay();
      // Without a display of our own the default display is taken, and is then marked own if
      // listed.
      int ownId = ownDisplay != null ? ownDisplay.getDisplayId() : Display.DEFAULT_DISPLAY;
      DisplayList list = new DisplayList(displays.length);
      Point size = new Point();
      boolean ownFound = false;
      for (int i = 0; i < displays.length; i++)
      {
         Display display = displays[i];
         list.ids[i] = display.getDisplayId();
         boolean own = list.ids[i] == ownId;
         ownFound |= own;
         int flags = 0;
         if (own)
            flags |= FLAG_OWN;

         if (list.ids[i] == Display.DEFAULT_DISPLAY)
            flags |= FLAG_DEFAULT;
         if (display.isValid())
            flags |= FLAG_VALID;
         if (display.getState() == Display.STATE_ON)
            flags |= FLAG_ON;
         if ((display.getFlags() & Display.FLAG_PRIVATE) != 0)
            flags |= FLAG_PRIVATE;

         // Models stay empty and connections stay 0 unless DeviceProductInfo is readable on API 31
         // and later.
         list.models[i] = "";
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
         {
            // A display with product info counts as physical and gets its internal or external
            // flag.
            int connection = ProductInfo.connection(display);
            if (connection >= 0)
            {
               flags |= FLAG_PHYSICAL | typeFlags(display);
               list.connections[i] = connection;
            }
            list.models[i] = ProductInfo.model(display);
         }

         list.flags[i] = flags;
         // On API 31 and later the size is read through bare, so it is not adjusted to this
         // activity's window.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            bare(displays, display).getRealSize(size);
         else
            display.getRealSize(size);
         list.widths[i] = size.x;
         list.heights[i] = size.y;
         list.names[i] = display.getName();
      }

      // Our display is not listed: take the default one as ours.
      if (!ownFound)
      {
         // Keeps exactly one own entry whenever the default display is listed.
         for (int i = 0; i < displays.length; i++)
         {
            if (list.ids[i] == Display.DEFAULT_DISPLAY)
               list.flags[i] |= FLAG_OWN;
         }
      }
      return list;
   }

   // The display as seen from a context built on another display, so its
   // real size is not adjusted to this activity.
   private Display bare(Display[] displays, Display display)
   {
      int id = display.getDisplayId();
      for (int i = 0; i < bareManagers.length; i++)
      {
         int j = 0;
         // Each empty slot takes the first display whose id differs from the one asked for; a slot
         // that stays empty means no other display exists.
         while (bareManagers[i] == null && j < displays.length)
         {
            if (displays[j].getDisplayId() != id)
            {
               bareIds[i] = displays[j].getDisplayId();
               bareManagers[i] = (DisplayManager)
                     activity.getApplicationContext()
                           .createDisplayContext(displays[j])
                           .getSystemService(Context.DISPLAY_SERVICE);
            }
            j++;
         }

         // With no other display to build a context on, the given Display is used as is.
         if (bareManagers[i] == null)
            return display;
         // A manager built on the asked display would return the adjusted view, so the next slot
         // is tried.
         if (bareIds[i] == id)
            continue;
         Display exact = bareManagers[i].getDisplay(id);
         if (exact != null)
            return exact;
      }
      return display;
   }

   // Publishes the list, first marking a move when the display we are on
   // has changed.
   private void publishMarked(DisplayList list)
   {
      // ownId falls back to the default display, so an empty previous list makes previousOwnId 0.
      int previousOwnId = published.ownId();
      if (!list.has(previousOwnId))
         fellBack = true;
      int markId;
      // Example: with no move pending, previous own 0 still listed and new own 2, the move is
      // marked on 2; if 0 vanished instead, the default display is marked; with movedId 2 still
      // listed and own 2, nothing is marked.
      if (movedId >= 0 ? !list.has(movedId) : !list.has(previousOwnId))
         markId = Display.DEFAULT_DISPLAY;
      else if (list.has(previousOwnId) && list.ownId() != previousOwnId &&
            list.ownId() != movedId)
         markId = list.ownId();
      else
         markId = -1;

      // A new move cancels refocus work tied to the previous one.
      if (markId >= 0)
      {
         if (refocusing || retrying)
            endRefocus();
         endTopGainWait();
         movedId = markId;
         moves++;
         if (activity.hasWindowFocus())
            endMarkIfQuiet();
      }

      // Published after marking so the native side sees the list together with the updated move
      // state.
      publish(list);
      if (lost)
         refocusAfterMove();
   }

   private void publish(DisplayList list)
   {
      // Displays beyond the eighth are left out of the buffer and the count, but remain in
      // published, so show can still address them by index.
      int total = Math.min(list.ids.length, SHARED_DISPLAYS_MAX);
      for (int i = 0; i < total; i++)
      {
         int at = SHARED_DISPLAYS_AT + i * 16;
         boolean failed = failedIds.get(list.ids[i]);
         int mark = failed ? list.flags[i] | FLAG_REFUSED : list.flags[i];
         // Example: 1920 by 1080 packs to 1920 << 16 | 1080, which is 125830200; a zero side packs
         // to 0.
         int size = list.widths[i] > 0 && list.heights[i] > 0
               ? list.widths[i] << 16 | list.heights[i] : 0;
         SHARED.putInt(at, list.ids[i]);
         SHARED.putInt(at + 4, list.connections[i]);
         SHARED.putInt(at + 8, mark);
         SHARED.putInt(at + 12, size);
      }
      published = list;
      // Called after the buffer is written, so the native side reads a complete set of entries.
      nativeDisplaysChanged(total, list.names, list.models);
      applyBlanks();
   }

   private void showOn(int displayId)
   {
      // Showing again on the same display keeps the current presentation and its surface.
      if (presentation != null && presentationId == displayId)
         return;
      dismiss();

      Display display = displayManager.getDisplay(displayId);
      if (display == null)
         return;

      Presentation shown = new Presentation(activity, display);
      // Before Android 12 the presentation's resources may keep the
      // metrics of another display.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
         updateMetrics(shown.getResources(), display);

      // Not focusable and not touch modal, so the activity keeps key focus and touches outside the
      // presentation go to other windows.
      Window window = shown.getWindow();
      if (window != null)
         window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
               WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
      shown.setCancelable(false);

      SurfaceView view = new SurfaceView(shown.getContext());
      // Captures wantedRequest now, so a later request only applies to the next presentation.
      Screen screen = new Screen(wantedRequest, display, view);
      view.setFocusable(false);
      view.setFocusableInTouchMode(false);
      view.setKeepScreenOn(true);
      view.getHolder().addCallback(screen);
      view.setOnTouchListener(screen);
      view.addOnLayoutChangeListener(screen);
      shown.setContentView(view);
      shown.setOnDismissListener(onDismiss);
      try
      {
         // A failed show marks the display refused and republishes it, while wantedId stays
         // unchanged.
         shown.show();
      }
      catch (WindowManager.BadTokenException e)
      {
         showFailed(displayId, e);
         return;
      }
      catch (WindowManager.InvalidDisplayException e)
      {
         showFailed(displayId, e);
         return;
      }

      // Set only after show succeeds, so onDismiss can match this presentation.
      presentation = shown;
      presentationId = displayId;
      presentationScreen = screen;
   }

   private static void updateMetrics(Resources resources, Display display)
   {
      DisplayMetrics to = new DisplayMetrics();
      display.getMetrics(to);
      DisplayMetrics metrics = resources.getDisplayMetrics();

      // Equal metrics leave the resources untouched.
      if (to.widthPixels == metrics.widthPixels &&
          to.heightPixels == metrics.heightPixels &&
          to.densityDpi == metrics.densityDpi &&
          to.xdpi == metrics.xdpi &&
          to.ydpi == metrics.ydpi)
         return;

      Configuration configuration = new Configuration(resources.getConfiguration());
      configuration.densityDpi = to.densityDpi;
      // Example: 1920 by 1080 pixels at density 2.0 gives 960 by 540 dp, smallest width 540 and
      // landscape.
      configuration.screenWidthDp = (int) (to.widthPixels / to.density);
      configuration.screenHeightDp = (int) (to.heightPixels / to.density);
      configuration.smallestScreenWidthDp = Math.min(configuration.screenWidthDp,
            configuration.screenHeightDp);
      configuration.orientation = to.widthPixels > to.heightPixels
            ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
      resources.updateConfiguration(configuration, to);
   }

   private void showFailed(int displayId, RuntimeException e)
   {
      Log.w(TAG, "[SecondDisplay] Cannot show on display " + displayId, e);
      failedIds.put(displayId, true);
      // Republishing right away sets FLAG_REFUSED on the failed display.
      publishMarked(listDisplays());
   }

   private void dismiss()
   {
      // Fields are cleared before dismissing so onDismiss sees no current presentation and does
      // nothing.
      Presentation old = presentation;
      presentation = null;
      presentationId = -1;
      presentationScreen = null;
      if (old == null)
         return;
      try
      {
         old.dismiss();
      }
      catch (RuntimeException e)
      {
         // The display is already gone.
      }
   }

   // Blanks the asked displays other than ours, the one moved to and the
   // one showing the presentation.
   private void applyBlanks()
   {
      // Skipped while stopped; onStart rebuilds blanks through its publish.
      if (!started)
         return;
      int own = ownDisplayId();
      // Iterates backwards because dismissBlank removes entries at the current index.
      for (int i = blanks.size() - 1; i >= 0; i--)
      {
         int blanked = blanks.keyAt(i);
         if (blanked == own || blanked == movedId || blanked == wantedId ||
               !blankAsked(blanked))
            dismissBlank(blanked);
      }
      // Displays that already failed are skipped until a publish clears blankFailedIds.
      for (int i = 0; i < blankIds.length; i++)
      {
         int id = blankIds[i];
         if (id == own || id == movedId || id == wantedId ||
               blanks.get(id) != null || blankFailedIds.get(id))
            continue;
         showBlank(id);
      }
   }

   private boolean blankAsked(int displayId)
   {
      for (int i = 0; i < blankIds.length; i++)
      {
         if (blankIds[i] == displayId)
            return true;
      }
      return false;
   }

   private void showBlank(final int displayId)
   {
      Display display = displayManager.getDisplay(displayId);

      // Displays unfit for a presentation or not switched on are skipped without being marked
      // failed, so a later applyBlanks tries again.
      if (display == null || !display.isValid() ||
            (display.getFlags() & Display.FLAG_PRESENTATION) == 0 ||
            display.getState() != Display.STATE_ON)
         return;

      Presentation blank = new Presentation(activity, display);
      Window window = blank.getWindow();
      if (window != null)
      {
         window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
               WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
         window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
      }
      blank.setCancelable(false);
      // Drawing proves the blank appeared, so the next outside dismissal is again retried once
      // before counting as failure.
      View view = new View(blank.getContext())
      {
         @Override
         protected void onDraw(Canvas canvas)
         {
            // Drawn once: a later dismissal may be retried again.
            blankDroppedIds.delete(displayId);
         }
      };
      view.setBackgroundColor(Color.BLACK);
      view.setOnTouchListener(swallowTouches);
      blank.setContentView(view);
      blank.setOnDismissListener(onBlankDismiss);
      try
      {
         blank.show();
      }
      catch (WindowManager.BadTokenException e)
      {
         blankFailed(displayId, e);
         return;
      }
      catch (WindowManager.InvalidDisplayException e)
      {
         blankFailed(displayId, e);
         return;
      }
      // Stored only after show succeeds, so onBlankDismiss ignores a blank that never appeared.
      blanks.put(displayId, blank);
   }

   private void blankFailed(int displayId, RuntimeException e)
   {
      Log.w(TAG, "[SecondDisplay] Cannot blank display " + displayId, e);
      // The blank is not retried until a publish clears blankFailedIds, after a change beyond the
      // own flag or an onStart.
      blankFailedIds.put(displayId, true);
   }

   private void dismissBlank(int displayId)
   {
      // Unknown ids are ignored, so callers may call this for any display.
      int at = blanks.indexOfKey(displayId);
      if (at < 0)
         return;
      Presentation blank = blanks.valueAt(at);
      // Removed before dismissing so onBlankDismiss does not count this as an outside dismissal.
      blanks.removeAt(at);
      try
      {
         blank.dismiss();
      }
      catch (RuntimeException ignore)
      {
      }
   }

   // Desired peak luminance of an HDR display, or 0.
   static float peakNits(Display display)
   {
      try
      {
         // HDR capabilities need API 24; any exception while reading them also yields 0.
         if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return 0;
         Display.HdrCapabilities caps = display.getHdrCapabilities();
         if (caps == null || caps.getSupportedHdrTypes().length == 0)
            return 0;
         float nits = caps.getDesiredMaxLuminance();
         return Float.isNaN(nits) || nits <= 0 ? 0 : nits;
      }
      catch (Exception ignore)
      {
      }
      return 0;
   }

   private static int typeFlags(Display display)
   {
      int id = display.getDisplayId();
      // A stored value of 0 is a valid cached result, hence the -1 default.
      int cached = typeFlagsById.get(id, -1);
      if (cached >= 0)
         return cached;
      int flags = readTypeFlags(display);
      typeFlagsById.put(id, flags);
      return flags;
   }

   private static int readTypeFlags(Display display)
   {
      int type;
      try
      {
         // The method is looked up once; if getMethod throws, getType stays null and every later
         // call returns 0 without trying again.
         if (!getTypeLooked)
         {
            getTypeLooked = true;
            getType = Display.class.getMethod("getType");
         }
         if (getType == null)
            return 0;
         type = (Integer) getType.invoke(display);
      }
      catch (Throwable t)
      {
         if (!getTypeLogged)
            Log.i(TAG, "[SecondDisplay] Display.getType() not readable", t);
         getTypeLogged = true;
         return 0;
      }
      // Any other type value gives no type flag.
      if (type == DISPLAY_TYPE_EXTERNAL)
         return FLAG_EXTERNAL;
      if (type == DISPLAY_TYPE_INTERNAL)
         return FLAG_INTERNAL;
      return 0;
   }

   /**
    * names and models are passed whole, while count covers only the entries written to the buffer.
    */
   static native void nativeDisplaysChanged(int count, String[] names, String[] models);

   static native void nativeMoveFailed(int request);

   static native void nativeShare(ByteBuffer shared);

   static native int nativeSurfaceChanged(Surface surface, int width, int height,
         int request, float peakNits);

   static native void nativeSurfaceDestroyed();

   static native void nativeTouches(int count, int generation);

   // The surface of the presentation and the touches on it.
   private final class Screen implements SurfaceHolder.Callback, View.OnTouchListener,
         View.OnLayoutChangeListener
   {
      /**
       * Positive while the native side holds this view's surface; 0 before that and after
       * destruction.
       */
      private int generation;
      private boolean hadSurface;
      private final int request;
      private final Display display;
      private final SurfaceView view;

      Screen(int request, Display display, SurfaceView view)
      {
         this.request = request;
         this.display = display;
         this.view = view;
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder)
      {
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
      {
         // The result is taken as the generation for this surface; only a positive value makes
         // this screen the owner.
         generation = nativeSurfaceChanged(holder.getSurface(), width, height, request,
               peakNits(display));
         if (generation > 0)
         {
            surfaceOwner = this;
            hadSurface = true;
         }
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder)
      {
         generation = 0;
         // A screen that has been replaced must not tear down the surface the new owner handed to
         // the native side.
         if (surfaceOwner != this)
            return;
         surfaceOwner = null;
         nativeSurfaceDestroyed();
      }

      // Each pointer as x << 16 | y, then pointer id << 1 | down.
      @Override
      public boolean onTouch(View view, MotionEvent event)
      {
         int action = event.getActionMasked();
         int actionIndex = event.getActionIndex();
         // Capped so touches never spill into the display entries at SHARED_DISPLAYS_AT.
         int count = Math.min(event.getPointerCount(), SHARED_TOUCHES_MAX);
         // Touches before a surface is accepted are consumed without being reported.
         if (generation <= 0)
            return true;
         for (int i = 0; i < count; i++)
         {
            // UP and CANCEL release every pointer; POINTER_UP releases only the pointer at the
            // action index.
            boolean up = action == MotionEvent.ACTION_UP ||
                  action == MotionEvent.ACTION_CANCEL ||
                  (action == MotionEvent.ACTION_POINTER_UP && i == actionIndex);
            int at = i * 8;
            // Example: pointer id 2 down at x 100, y 50 writes 100 << 16 | 50, which is 6553650,
            // then 1 | 2 << 1, which is 5.
            SHARED.putInt(at, (int) event.getX(i) << 16 | (int) event.getY(i) & 0xFFFF);
            SHARED.putInt(at + 4, (up ? 0 : 1) | event.getPointerId(i) << 1);
         }
         nativeTouches(count, generation);
         return true;
      }

      @Override
      public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom)
      {
         // Available from API 29; excluding the whole view keeps system edge gestures from taking
         // touches meant for the native side.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            view.setSystemGestureExclusionRects(
                  Collections.singletonList(new Rect(0, 0, right - left, bottom - top)));
      }
   }

   private static final class ProductInfo
   {
      /**
       * -1 when the display has no product info, which listDisplays takes as not physical.
       */
      static int connection(Display display)
      {
         DeviceProductInfo info = display.getDeviceProductInfo();
         return info != null ? info.getConnectionToSinkType() : -1;
      }

      static String model(Display display)
      {
         DeviceProductInfo info = display.getDeviceProductInfo();
         String name = info != null ? info.getName() : null;
         return name != null ? name : "";
      }
   }

   private static final class DisplayList
   {
      final int[] ids;
      final int[] connections;
      final int[] flags;
      final int[] widths;
      final int[] heights;
      final String[] names;
      final String[] models;

      DisplayList(int count)
      {
         ids = new int[count];
         connections = new int[count];
         flags = new int[count];
         widths = new int[count];
         heights = new int[count];
         names = new String[count];
         models = new String[count];
      }

      /**
       * The first entry flagged own wins; without one the default display id is returned.
       */
      int ownId()
      {
         for (int i = 0; i < ids.length; i++)
         {
            if ((flags[i] & FLAG_OWN) != 0)
               return ids[i];
         }
         return Display.DEFAULT_DISPLAY;
      }

      boolean has(int id)
      {
         for (int i = 0; i < ids.length; i++)
         {
            if (ids[i] == id)
               return true;
         }
         return false;
      }

      boolean sameAs(DisplayList list)
      {
         return sameAsBut(list, 0);
      }

      // Equal except for the given flag bits.
      boolean sameAsBut(DisplayList list, int ignored)
      {
         // Ids must match in the same order, so a reordered list counts as changed.
         if (!Arrays.equals(ids, list.ids))
            return false;
         for (int i = 0; i < flags.length; i++)
         {
            // Example: flags 3 and 2 with FLAG_OWN ignored give (3 ^ 2) & ~1 = 0, so the entries
            // count as equal.
            if (((flags[i] ^ list.flags[i]) & ~ignored) != 0)
               return false;
         }
         return Arrays.equals(connections, list.connections) &&
               Arrays.equals(widths, list.widths) &&
               Arrays.equals(heights, list.heights) &&
               Arrays.equals(names, list.names) &&
               Arrays.equals(models, list.models);
      }
   }
}
