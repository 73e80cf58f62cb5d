/*
 * Initializes Firebase when the application process starts, before any activity or service is
 * created.
 */
package xyz.miretra;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class MainApplication extends Application {
  public static final String ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID";

  @Override
  public void onCreate() {
      super.onCreate();
      // Registers the default Firebase app so later Firebase calls can find it.
      FirebaseApp.initializeApp(this);
  }
}
