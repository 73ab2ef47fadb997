/*
 * Asks the user for their password and, when one is typed, requests account deletion through
 * ProfileConnection with it. initview binds the views and sets this activity as the click handler
 * for the back image and the delete button, and onClick tells the two apart.
 */
package galrevio.storieschat.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import galrevio.storieschat.Connections.ProfileConnection;
import galrevio.storieschat.R;
import galrevio.storieschat.SharedPreferences.LoginSession;

public class DeleteAccountActivity extends AppCompatActivity implements View.OnClickListener {

  ImageView backImage;
  TextView titletoolbar;
  EditText passwordlEditText;
  Button deleteAccoountButton;
  ProgressBar progressBar;
  String passwordfor = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_delete_account);
    initview();
  }

  @Override public void onClick(View view) {
    // The typed text is sent as it is. An empty field is flagged with an error and a toast
    // instead, and no request is made.
    if (view == deleteAccoountButton) {
      passwordfor = passwordlEditText.getText().toString();
      if (!passwordfor.isEmpty()) {
        ProfileConnection.deleteAccount(this, progressBar, "", "password", passwordfor);
      } else if (passwordfor == null || passwordfor.isEmpty()) {
        passwordlEditText.setError(getString(R.string.field_required));
        Toast.makeText(this, getString(R.string.passwordwrong), Toast.LENGTH_LONG).show();
      }
    } else if (view == backImage) {
      onBackPressed();
    }
  }

  void initview() {
    titletoolbar = (TextView) findViewById(R.id.toolbar_title);
    backImage = (ImageView) findViewById(R.id.back_image);
    titletoolbar.setVisibility(View.GONE);
    backImage.setOnClickListener(DeleteAccountActivity.this);
    passwordlEditText = (EditText) findViewById(R.id.password_edit_text);
    // The regex matches every character, so the hint shows one '*' for each character of the
    // stored password, for example "********" for an eight-character password.
    passwordlEditText.setHint(
        LoginSession.getPassword(this).replaceAll("[a-zA-Z0-9]|[^a-zA-Z0-9]", "*"));
    deleteAccoountButton = (Button) findViewById(R.id.deleteBTN);
    progressBar = (ProgressBar) findViewById(R.id.progressBar);

    deleteAccoountButton.setOnClickListener(DeleteAccountActivity.this);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // The toolbar's home item is handled the same way as the back image.
    if (itemId == android.R.id.home) {
      onBackPressed();
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
