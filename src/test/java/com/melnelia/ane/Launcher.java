package com.melnelia.ane;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;

import com.caltanix.backend.BackendServer;
import com.caltanix.sdk.bi.CGBi;
import com.caltanix.sdk.bi.CGSDKBiSession;
import com.caltanix.sdk.domain.CGDomainConnectivityChecker;
import com.caltanix.sdk.utils.SystemUtil;
import com.unity3d.player.CallScript;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

/**
 * Starts the app as Android would (GameApplication, androidx.startup's provider, then GameActivity
 * through create/start/resume) and plays the call script named by -Dscript, as Unity would.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher implements CallScript.Host, TestRule {

  private ActivityController<GameActivity> controller;
  private BackendServer backend;

  /** The backend stand-in, started on first use with the game id and key of the manifest. */
  public BackendServer backend() {
    if (backend == null) {
      try {
        backend = new BackendServer(SystemUtil.getMetaData("dd_sdk_game_id"), SystemUtil.getMetaData("dd_sdk_game_key"));
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return backend;
  }

  /** Starts the app with the given launch intent (null: a plain launcher start). */
  public ActivityController<GameActivity> start(Intent launch) {
    // App statics outlive one Robolectric run: start each one as a fresh process would.
    NAPI.IsInit = false;
    UnityPlayer.messages.clear();
    CallScript.results.clear();
    Robolectric.setupContentProvider(InitializationProvider.class, "com.unity3d.player.androidx-startup");
    controller = Robolectric.buildActivity(GameActivity.class, launch).create().start().resume().visible();
    idle();
    return controller;
  }

  /** As a rule: after each test, forget what the process-wide singletons kept of its app. */
  @Override
  public Statement apply(Statement base, Description description) {
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        try {
          base.evaluate();
        } finally {
          if (backend != null) {
            backend.stop();
            backend = null;
          }
          endProcess();
        }
      }
    };
  }

  /** A new process starts with a new ProcessLifecycleOwner, AppInitializer, BI queue and domain checker. */
  private static void endProcess() throws ReflectiveOperationException {
    Object owner = ProcessLifecycleOwner.get();
    setField(owner, "startedCounter", 0);
    setField(owner, "resumedCounter", 0);
    setField(owner, "pauseSent", true);
    setField(owner, "stopSent", true);
    setField(owner, "registry", new LifecycleRegistry((LifecycleOwner) owner));
    setStatic(AppInitializer.class, "sInstance", null);
    // The BI module's queue and session are the process's too.
    setStatic(CGBi.class, "sendBiManager", null);
    CGBi.setIsSessionStarted(false);
    CGSDKBiSession.clearSessionId();
    // So are the modules that the domain checker knows.
    Field domains = CGDomainConnectivityChecker.class.getDeclaredField("domainInfoHashMap");
    domains.setAccessible(true);
    ((Map<?, ?>) domains.get(CGDomainConnectivityChecker.getInstance())).clear();
  }

  private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

  private static void setField(Object target, String name, Object value) throws ReflectiveOperationException {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  @Test
  public void run() throws Exception {
    String script = System.getProperty("script");
    if (script == null) {
      System.out.println("usage: -Dscript=<call script>");
      return;
    }
    start(null);
    try {
      new CallScript(this).play(Files.readAllLines(Paths.get(script)));
    } finally {
      if (backend != null) {
        backend.stop();
      }
    }
  }

  @Override
  public void waitMillis(long millis) {
    // Background threads run in real time while the main looper's clock follows.
    for (long left = millis; left > 0; left -= 10) {
      try {
        Thread.sleep(Math.min(10, left));
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
    }
  }

  @Override
  public void newIntent(String uri, Map<String, String> extras) {
    Intent intent = uri.isEmpty() ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    for (Map.Entry<String, String> extra : extras.entrySet()) {
      intent.putExtra(extra.getKey(), extra.getValue());
    }
    controller.newIntent(intent);
    idle();
  }

  @Override
  public void background() {
    controller.pause().stop();
    // ProcessLifecycleOwner reports ON_STOP 700 ms after the last activity stops.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Override
  public void foreground() {
    controller.restart().resume();
    idle();
  }

  /** The messages sent to Unity's method, oldest first. */
  public static java.util.List<String> sent(String method) {
    java.util.List<String> found = new java.util.ArrayList<>();
    synchronized (UnityPlayer.messages) {
      for (UnityPlayer.Message message : UnityPlayer.messages) {
        if (message.method.equals(method)) {
          found.add(message.message);
        }
      }
    }
    return found;
  }

  @Override
  public void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Override
  public String server() {
    return backend().url();
  }
}
