/*
 * Shows an in-app popup when a push message arrives while the app is visible: it displays the
 * title and text passed as extras, then either opens the message's link in MainActivity or closes.
 * Its lifecycle callbacks report to AppStatus as MainActivity does, so the app still counts as
 * visible while the popup is on screen. Every way out clears the popup flag that MessagingService
 * checks before starting another popup.
 */
package nl.minenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import nl.minenix.R;
import nl.minenix.gcm.MessagingService;

public class DialogActivity extends Activity
{
    private static final String LOGGING_TAG = "DialogActivity ---> ";

    /**
     * Reporting resume and pause keeps AppStatus visibility accurate, so a further message
     * arriving now takes the popup path rather than the system-notification path.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppStatus.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppStatus.activityPaused();
    }

    /**
     * Clearing the flag before leaving matters: while it stays set, MessagingService drops new
     * in-app messages instead of showing them.
     */
    @Override
    public void onBackPressed() {
        AppStatus.hidePushNotificationPopup();
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because the platform rejects window features requested
        // after content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);

        Button btnAction = findViewById(R.id.button2);
        Button btnDismiss = findViewById(R.id.button);
        TextView txtMessage = findViewById(R.id.textView);
        TextView txtTitle = findViewById(R.id.dialogTitle);

        Bundle bundle = getIntent().getExtras();
        final String targetLinkValue = bundle != null ? bundle.getString(MessagingService.TARGET_LINK_KEYNAME) : null;

        // Without a link there is nothing for the action button to open, so the else branch clears
        // the flag and closes at once.
        if (bundle != null && targetLinkValue != null) {
            Log.println(Log.INFO, LOGGING_TAG, targetLinkValue);

            String msg = bundle.getString("new_msg");
            String title = bundle.getString("new_title");
            txtTitle.setText(title);
            txtMessage.setText(msg);

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup flag is not cleared here; MainActivity clears it in onCreate or in
                    // onNewIntent when it receives the link extra. This activity finishes before
                    // MainActivity starts, so it is not left behind in the stack.
                    AppStatus.activityResumed();
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(getApplicationContext(), MainActivity.class);
                    intent.putExtra(MessagingService.TARGET_LINK_KEYNAME, targetLinkValue);
                    DialogActivity.this.finish();
                    startActivity(intent);
                }
            });
            btnDismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppStatus.hidePushNotificationPopup();
                    DialogActivity.this.finish();
                }
            });
        } else {
            AppStatus.hidePushNotificationPopup();
            DialogActivity.this.finish();
        }
    }
}
