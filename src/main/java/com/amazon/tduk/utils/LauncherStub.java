package com.amazon.tduk.utils;

import android.app.Activity;
import android.os.Bundle;

public class LauncherStub extends Activity {
  /** Called when the activity is first created. */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    BaseClass.LauncherSettings.getInstance().startLauncher();
    // Starts the launcher and then finishes this task's activities, so this screen never stays
    // open.
    finishAffinity();
  }
}
