package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the Hubea activities: an AppCompat activity, so that they can set a Toolbar as their
 * action bar and show AppCompat dialogs.
 */
public class ToolbarActivity extends AppCompatActivity {
}
