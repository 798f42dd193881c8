package app.ui.callbacks;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the main, device details and group details screens.
 */
public class BaseActivity extends AppCompatActivity {
}
