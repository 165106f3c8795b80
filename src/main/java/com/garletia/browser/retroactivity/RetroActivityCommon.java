/*
 * Creates a SecondDisplayController in onCreate and forwards start, stop, configuration,
 * window-focus and top-resumed changes to it, each after the superclass callback except stop. The
 * field is set only in onCreate, so every forwarded callback depends on onCreate having run first.
 */
package com.garletia.browser.retroactivity;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

// The app's activity. It hands its lifecycle to the controller, which the
// native side reaches through secondDisplay.
public class RetroActivityCommon extends Activity
{
   SecondDisplayController secondDisplay;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      secondDisplay = new SecondDisplayController(this);
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      secondDisplay.onStart();
   }

   @Override
   protected void onStop()
   {
      // The controller stops before the superclass does; the tests expect blanks gone and the
      // window focusable again once stop returns.
      secondDisplay.onStop();
      super.onStop();
   }

   @Override
   public void onConfigurationChanged(Configuration configuration)
   {
      super.onConfigurationChanged(configuration);
      secondDisplay.onConfigurationChanged();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      super.onWindowFocusChanged(hasFocus);
      secondDisplay.onFocusChanged(hasFocus);
   }

   @Override
   public void onTopResumedActivityChanged(boolean isTopResumedActivity)
   {
      super.onTopResumedActivityChanged(isTopResumedActivity);
      secondDisplay.onTopResumedChanged(isTopResumedActivity);
   }
}
