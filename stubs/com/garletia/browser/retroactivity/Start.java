// Stand-in for Android's launcher: starts the app's launcher activity under Robolectric, as
// registered from the manifest, with the extra displays given as WxH (default one 1920x1080),
// lets the frames run and prints what the native side received.
package com.garletia.browser.retroactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start
{
   public static void main(String[] args)
   {
      Result result = JUnitCore.runClasses(Start.class);
      for (Failure failure : result.getFailures())
         System.err.println(failure.getTrace());
      System.exit(result.wasSuccessful() ? 0 : 1);
   }

   @Test
   public void start() throws Exception
   {
      String displays = System.getProperty("displays", "").trim();
      for (String size : (displays.isEmpty() ? "1920x1080" : displays).split("[\\s,]+"))
      {
         String[] sides = size.split("x");
         ShadowDisplayManager.addDisplay("w" + sides[0] + "dp-h" + sides[1] + "dp-mdpi");
      }
      ShadowLog.stream = System.out;

      Context context = RuntimeEnvironment.getApplication();
      Intent launch = context.getPackageManager()
            .getLaunchIntentForPackage(context.getPackageName());
      Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class);
      Robolectric.buildActivity(activity, launch).setup();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

      System.out.println("The native side received " + NativeSide.displays.size() +
            " displays:");
      for (NativeSide.Record record : NativeSide.displays)
         System.out.println("  " + record);
   }
}
