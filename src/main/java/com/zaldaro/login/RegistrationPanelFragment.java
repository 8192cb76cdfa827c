/*
 * Registration screen. Tapping send shows a progress dialog, reads the email, login and password,
 * and calls register on a new background thread. The returned Authorize is checked on the UI
 * thread. It counts as success only when it carries data with a session and its meta, if present,
 * has code "200". Success opens MyStoriesActivity; failure shows a toast with the meta's error
 * message, or a generic error when there is no meta. The progress dialog is dismissed in both
 * cases.
 */
package com.zaldaro.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseFragment;
import com.zaldaro.api.lib.base.MyDialogFragment;
import com.zaldaro.api.lib.domain.Authorize;
import com.zaldaro.mystories.MyStoriesActivity;

import org.obdarix.util.catcher.CrashCatcherActivity;

import unnamed.AnalyticsHelper;
import unnamed.StoryService;

public class RegistrationPanelFragment extends BaseFragment {

    private EditText emailEditText;
    private EditText loginEditText;
    private EditText passwordEditText;
    private Button sendButton;

    /**
     * Holds the thread started by the most recent send tap.
     */
    protected Thread worker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_registration_panel, container,
                false);

        emailEditText = (EditText) result.findViewById(R.id.email_edit_text);
        loginEditText = (EditText) result.findViewById(R.id.login_edit_text);
        passwordEditText = (EditText) result.findViewById(R.id.password_edit_text);
        sendButton = (Button) result.findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performRegistration();
            }
        });
        return result;
    }

    private void performRegistration() {

        // Assigned to the progressDialog field inherited from BaseFragment, which is dismissed on
        // the UI thread once registration ends.
        progressDialog = MyDialogFragment.newInstance("Registration",
                "Please wait");
        progressDialog.show(getFragmentManager(), "DIALOG_TAG");

        // All three fields are read on the UI thread, before the worker starts.
        final String email = emailEditText.getText().toString();
        final String login = loginEditText.getText().toString();
        final String password = passwordEditText.getText().toString();
        worker = new Thread(new Runnable() {

            @Override
            public void run() {
                FragmentActivity context = getHostActivity();
                CrashCatcherActivity.install(context);
                    CrashCatcherActivity.install(context);
                // A blocking registration call, made off the main thread.
                final Authorize authorize = StoryService.getInstance(context).register(context, email, login, password);
                AnalyticsHelper.logDebug("StoryApp", "Result: " + authorize);
                getHostActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // For example, a session with meta code "400" fails and toasts
                        // meta.errorMessage, while a null authorize fails with register_error. A
                        // session with no meta at all succeeds.
                        if (authorize == null || authorize.data == null || authorize.data.session == null || (authorize.meta != null && !authorize.meta.code.equals("200"))) {
                            Toast.makeText(
                                    getHostActivity(),
                                    authorize == null || authorize.meta == null ? getString(R.string.register_error)
                                            : authorize.meta.errorMessage, Toast.LENGTH_LONG).show();
                        } else {
                            // The host activity is not finished here, so the registration screen
                            // stays on the back stack under MyStoriesActivity.
                            getHostActivity().startActivity(new Intent(getHostActivity(), MyStoriesActivity.class));
                        }

                        // Dismissed after both outcomes.
                        progressDialog.dismiss();
                    }
                });
            }
        });
        worker.start();
    }
}
