/*
 * Final step of the reset: reads the email and code forwarded by the code screen and asks for the
 * new password twice. All four values are sent to AccountConnection.submitNewPassword once both
 * fields are filled and equal.
 */
package galrevio.storieschat.Activities.forgetpassword;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import galrevio.storieschat.Connections.AccountConnection;
import galrevio.storieschat.R;

public class SubmitNewPasswordActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView backImage;
    EditText newPasswordEditText, retypeNewPasswordEditText;
    ProgressBar progressBar;
    TextView titletoolbar;
    Button save_btn;
    String email, code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_new_password);

        // Extras are read before initView. Without them, email and code stay null and are passed
        // as null to the request.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            email = extras.getString("email");
            code = extras.getString("code");
        }
        initView();
    }

    public void initView() {
        newPasswordEditText = (EditText) findViewById(R.id.new_password_edit_text);
        retypeNewPasswordEditText = (EditText) findViewById(R.id.retype_new_password_EditText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        save_btn = findViewById(R.id.save_btn);
        titletoolbar = findViewById(R.id.toolbar_title);
        backImage = findViewById(R.id.back_image);
        titletoolbar.setVisibility(View.GONE);
        backImage.setOnClickListener(this);
        save_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (save_btn == view) {
            String newPassword = newPasswordEditText.getText().toString();
            String retypeNewPassword = retypeNewPasswordEditText.getText().toString();

            // Both fields must be non-empty before they are compared. When either is empty, each
            // empty field gets its own required-field error, so two empty boxes are both marked.
            if (!newPassword.isEmpty() && !retypeNewPassword.isEmpty()) {

                // The comparison is exact and case-sensitive. A mismatch is reported on the retype
                // field only, and nothing is sent.
                if (!newPassword.equals(retypeNewPassword)) {
                    retypeNewPasswordEditText.setError(getString(R.string.passwords_not_match));
                } else {
                    AccountConnection.submitNewPassword(this, progressBar, email, code, newPassword, retypeNewPassword);

                }
            } else {
                if (newPassword.isEmpty()) newPasswordEditText.setError(getString(R.string.field_required));
                if (retypeNewPassword.isEmpty())
                    retypeNewPasswordEditText.setError(getString(R.string.field_required));
            }
        } else if (view == backImage) {
            onBackPressed();
        }
    }
}
