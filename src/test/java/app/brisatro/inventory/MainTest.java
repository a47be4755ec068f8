package app.brisatro.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

  @Test
  public void startCreatesDatabaseAndShowsUnregistered() {
    Main main = Robolectric.buildActivity(Main.class).setup().get();
    SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath(Db.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN (?,?,?,?,?)",
        new String[] {"Users_License", "Physical_Counting", "Material_Items", "Physical_Locations", "Settings"});
    assertEquals(5, c.getCount());
    c.close();
    assertEquals(View.VISIBLE, main.findViewById(R.id.Main_Unregistered).getVisibility());
    assertEquals("1.0.0.16 (17)", Db.APP_VERSION_FULL);
  }
}
