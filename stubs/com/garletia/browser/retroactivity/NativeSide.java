// Stand-in for the app's native library (video renderer, input, menu), which is not rebuilt
// here: a Robolectric shadow of SecondDisplayController's native methods that reads and keeps
// what the native side is handed, logs it under the app's tag, and lets tests read it.
package com.garletia.browser.retroactivity;

import android.util.Log;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(SecondDisplayController.class)
public class NativeSide
{
   private static final String TAG = "GarleTia";
   // The controller's FLAG_ bits, lowest first.
   private static final String[] FLAG_NAMES = {"own", "valid", "on", "private", "physical",
         "refused", "default", "external", "internal"};

   // A display record as read from the shared buffer.
   public static final class Record
   {
      public final int id;
      public final int connection;
      public final int flags;
      public final int width;
      public final int height;
      public final String name;
      public final String model;

      Record(int at, String name, String model)
      {
         id = shared.getInt(at);
         connection = shared.getInt(at + 4);
         flags = shared.getInt(at + 8);
         int size = shared.getInt(at + 12);
         width = size >>> 16;
         height = size & 0xFFFF;
         this.name = name;
         this.model = model;
      }

      @Override
      public String toString()
      {
         StringBuilder named = new StringBuilder();
         for (int bit = 0; bit < FLAG_NAMES.length; bit++)
         {
            if ((flags & 1 << bit) != 0)
               named.append(named.length() > 0 ? "," : "").append(FLAG_NAMES[bit]);
         }
         return "display " + id + " flags " + named + " " + width + "x" + height +
               " connection " + connection + " \"" + name + "\" \"" + model + "\"";
      }
   }

   // A touch as read from the shared buffer.
   public static final class Touch
   {
      public final int x;
      public final int y;
      public final int pointerId;
      public final boolean down;

      Touch(int at)
      {
         int position = shared.getInt(at);
         int pointer = shared.getInt(at + 4);
         x = position >> 16;
         y = (short) position;
         pointerId = pointer >> 1;
         down = (pointer & 1) != 0;
      }

      @Override
      public String toString()
      {
         return "pointer " + pointerId + (down ? " down" : " up") + " at " + x + "," + y;
      }
   }

   public static ByteBuffer shared;
   public static List<Record> displays = new ArrayList<Record>();
   public static Surface surface;
   public static int width;
   public static int height;
   public static int request;
   public static float peakNits;
   public static int generation;
   public static List<Touch> touches = new ArrayList<Touch>();
   public static int touchGeneration;
   public static List<Integer> moveFailed = new ArrayList<Integer>();

   @Resetter
   public static void reset()
   {
      shared = null;
      displays = new ArrayList<Record>();
      surface = null;
      width = 0;
      height = 0;
      request = 0;
      peakNits = 0;
      generation = 0;
      touches = new ArrayList<Touch>();
      touchGeneration = 0;
      moveFailed = new ArrayList<Integer>();
   }

   @Implementation
   protected static void nativeShare(ByteBuffer buffer)
   {
      shared = buffer;
   }

   @Implementation
   protected static void nativeDisplaysChanged(int count, String[] names, String[] models)
   {
      List<Record> read = new ArrayList<Record>();
      for (int i = 0; i < count; i++)
         read.add(new Record(128 + i * 16, names[i], models[i]));
      displays = read;
      Log.i(TAG, "[Native] displays changed: " + read);
   }

   @Implementation
   protected static int nativeSurfaceChanged(Surface given, int givenWidth, int givenHeight,
         int givenRequest, float givenPeakNits)
   {
      surface = given;
      width = givenWidth;
      height = givenHeight;
      request = givenRequest;
      peakNits = givenPeakNits;
      generation++;
      Log.i(TAG, "[Native] surface " + generation + ": " + width + "x" + height + " request " +
            request + " peak " + peakNits + " nits");
      return generation;
   }

   @Implementation
   protected static void nativeSurfaceDestroyed()
   {
      surface = null;
      Log.i(TAG, "[Native] surface destroyed");
   }

   @Implementation
   protected static void nativeTouches(int count, int givenGeneration)
   {
      List<Touch> read = new ArrayList<Touch>();
      for (int i = 0; i < count; i++)
         read.add(new Touch(i * 8));
      touches = read;
      touchGeneration = givenGeneration;
      Log.i(TAG, "[Native] touches on surface " + givenGeneration + ": " + read);
   }

   @Implementation
   protected static void nativeMoveFailed(int givenRequest)
   {
      moveFailed.add(givenRequest);
      Log.i(TAG, "[Native] move failed, request " + givenRequest);
   }
}
