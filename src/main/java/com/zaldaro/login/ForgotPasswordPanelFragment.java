/*
 * Password recovery screen. Tapping send shows a progress dialog, reads the email, and calls the
 * story service's forgotPassword on a new background thread. The result is posted back to the UI
 * thread: a non-null result is an error text shown in a toast, and null brings up a confirmation
 * dialog that cannot be cancelled. The progress dialog is dismissed in both cases.
 */
package com.zaldaro.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseFragment;
import com.zaldaro.api.lib.base.MyDialogFragment;

import org.obdarix.util.catcher.CrashCatcherActivity;

import unnamed.AnalyticsHelper;
import unnamed.StoryService;

public class ForgotPasswordPanelFragment extends BaseFragment {

  private EditText emailEditText;
  private Button sendButton;

  /**
   * Holds the thread started by the most recent send tap.
   */
  protected Thread worker;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.fragment_forgot_password_panel, container, false);

    emailEditText = (EditText) result.findViewById(R.id.email_edit_text);
    sendButton = (Button) result.findViewById(R.id.send_button);
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        resetPassword();
      }
    });

    return result;
  }

  private void resetPassword() {
    // Assigned to the progressDialog field inherited from BaseFragment, which the UI-thread
    // callback dismisses once the request ends.
    progressDialog = MyDialogFragment.newInstance("Password Recovery", "Please wait");
    progressDialog.show(getFragmentManager(), "DIALOG_TAG");

    // The email is read here on the UI thread, before the worker starts, because widgets may only
    // be touched from the main thread.
    final String email = emailEditText.getText().toString();

    worker = new Thread(new Runnable() {
      @Override
      public void run() {
        CrashCatcherActivity.install(getHostActivity());

        // This is a blocking call, made off the main thread. A null result means the request
        // succeeded, and any other value is the error text.
        final String result = StoryService.getInstance(getHostActivity()).forgotPassword(getHostActivity(), email);

        AnalyticsHelper.logDebug("StoryApp", "Result: " + result);

        // Toasts and dialogs have to be created on the UI thread, so the result is handled there.
        getHostActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (result != null) {
              Toast.makeText(getHostActivity(), getString(R.string.password_reset_error) + ": " + result, Toast.LENGTH_LONG).show();
            } else {
              AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
              builder.setTitle(R.string.app_name);
              builder.setMessage(R.string.password_reset_sent);
              builder.setPositiveButton(android.R.string.ok,
                      new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          // The OK button only closes the dialog.
                          return;
                        }
                      });
              builder.setCancelable(false);
              builder.create().show();
            }

            // Dismissed after both the error and the success branch, so the spinner never outlives
            // the request.
            progressDialog.dismiss();
          }
        });

      }
    });
    worker.start();
  }
}
