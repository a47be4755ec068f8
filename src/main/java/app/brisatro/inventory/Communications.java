/*
 * Asks the user to choose download or upload and returns the choice to the caller as
 * Db.ACTIVITY_DOWNLOAD or Db.ACTIVITY_UPLOAD through setResult. The agreement checkbox must be
 * ticked first.
 */
package app.brisatro.inventory;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

public class Communications extends AppCompatActivity {

    private RadioGroup commOption;
    private CheckBox commAgreed;
    private TextView commUnregistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communications);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        commOption = (RadioGroup) findViewById(R.id.Comm_Option);
        commUnregistered = (TextView) findViewById(R.id.Comm_Unregistered);
        commAgreed = (CheckBox) findViewById(R.id.Comm_Agreed);
        // The unregistered notice shows unless Db.REGISTERED_OK is true.
        commUnregistered.setVisibility(Db.REGISTERED_OK ? View.GONE : View.VISIBLE);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the agreement is ticked, the radio choice is not read at all.
                if (!commAgreed.isChecked()) {
                    Snackbar.make(view, getString(R.string.do_you_agree), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                } else {
                    // With no button checked this returns -1, which falls to the default branch
                    // and its snackbar.
                    int id = commOption.getCheckedRadioButtonId();
                    switch (id) {
                        case R.id.downOption:
                            setResult(Db.ACTIVITY_DOWNLOAD); finish();
                            break;
                        case R.id.upOption:
                            setResult(Db.ACTIVITY_UPLOAD); finish();
                            break;
                        default:
                            Snackbar.make(view, getString(R.string.no_option), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                            break;
                    }
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
