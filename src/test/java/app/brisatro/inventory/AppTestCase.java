package app.brisatro.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as its launcher does and follows the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

  protected Main main;

  @Before
  public void resetSharedState() {
    Db.ERR.setLength(0);
    Db.DataChanged = false;
    Db.REGISTERED_OK = false;
  }

  protected Main startMain() {
    main = Robolectric.buildActivity(Main.class).setup().get();
    return main;
  }

  /** Taps Main's Collect button, which opens Assign_Local. */
  protected Assign_Local openAssign() {
    clickText(main, R.string.collect);
    return opened(main, Assign_Local.class);
  }

  /** Builds the activity that {@code from} started last, from the intent it started it with. */
  protected <T extends Activity> T opened(Activity from, Class<T> type) {
    ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
    assertNotNull("nothing was started", started);
    assertEquals(type.getName(), started.intent.getComponent().getClassName());
    assertEquals(started.intent, shadowOf(from).getNextStartedActivity()); // the same start, taken off both lists
    return Robolectric.buildActivity(type, started.intent).setup().get();
  }

  /** Hands the result that {@code child} set back to the activity that opened it. */
  protected void returnResult(Activity parent, Activity child) {
    assertTrue(child.isFinishing());
    shadowOf(parent).receiveResult(child.getIntent(),
        shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
  }

  protected static String snackbarText(Activity activity) {
    shadowOf(Looper.getMainLooper()).idle();
    TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
    return text == null ? null : text.getText().toString();
  }

  protected static String toast() {
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }

  protected static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** Answers yes to the question the app asked last. */
  protected static void confirm() {
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Clicks the view that shows the given text, as a user finds a button. */
  protected static void clickText(Activity activity, int text) {
    java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text),
        android.view.View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, found.size());
    found.get(0).performClick();
  }

  /** Waits for work the app hands to a thread of its own. */
  protected static <T> T await(Callable<T> done) throws Exception {
    for (int i = 0; i < 200; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      T value = done.call();
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  /** Starts the stand-in of stubs/ as the README does, on the port the app's strings name. */
  protected static Process startStub(File tables, File uploads) throws Exception {
    Process stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/InventoryServer.java", "8089", tables.getPath(), uploads.getPath())
        .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
    for (int i = 0; i < 300; i++) {
      try (Socket ignored = new Socket("localhost", 8089)) {
        return stub;
      } catch (java.io.IOException notYet) {
        Thread.sleep(100);
      }
    }
    stub.destroy();
    throw new AssertionError("stub did not start");
  }

  protected static void stopStub(Process stub) throws InterruptedException {
    if (stub != null) {
      stub.destroy();
      stub.waitFor();
    }
  }
}
