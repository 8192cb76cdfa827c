/*
 * Login dialog that collects a user name or e-mail and a password and hands them to a
 * LoginListener. The overrides supply the title, layout and button ids. onDialogCreated binds both
 * fields to the one watcher. On each edit the watcher re-checks both fields, marks each valid or
 * invalid through setIconFor and enables the positive button only when both pass. The validator
 * then passes the raw entries to the listener.
 */
package com.zaldaro.api.lib.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import unnamed.StringUtils;
import unnamed.R;
import unnamed.AlertValidation;

public class SocialLoginDialogFragment extends WatcherDialogFragment
{
    protected String accountName;
    private EditText usernameField;
    private EditText passwordField;
    private LoginListener listener;

    public SocialLoginDialogFragment()
    {
    }

    public static SocialLoginDialogFragment newInstance(LoginListener listener)
    {
        SocialLoginDialogFragment newFrag = new SocialLoginDialogFragment();
        newFrag.listener = listener;
        return newFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The listener is not saved, so a dialog that the system restores without it could not
        // pass the entries on: it closes, and the user starts again from the login screen.
        if(this.listener == null)
        {
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void onDialogCreated(View view, AlertDialog dialog)
    {
        // Both fields share the one watcher, so editing either re-evaluates both.
        this.usernameField = (EditText)view.findViewById(R.id.username);
        this.passwordField = (EditText)view.findViewById(R.id.password);
        this.usernameField.addTextChangedListener(this.watcher);
        this.passwordField.addTextChangedListener(this.watcher);
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.authorize_user_title;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.social_login;
    }

    @Override
    protected int getPositiveButtonResId()
    {
        return R.string.sign_in;
    }

    @Override
    protected TextWatcher createWatcher()
    {
        return new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                boolean userOk = false;
                boolean passwordOk = false;
                Editable usernameText = SocialLoginDialogFragment.this.usernameField.getText();
                // passLength holds the length of the username field. From 1 to 14 characters
                // passes, so "alice" (5) passes, while a 15-character name fails unless
                // StringUtils.isEmail accepts it.
                int passLength = usernameText.toString().length();
                if(passLength > 0 && 15 > passLength)
                {
                    userOk = true;
                }

                // The login field accepts either a short user name or an e-mail address
                boolean emailOk = StringUtils.isEmail(usernameText);
                SocialLoginDialogFragment.this.setIconFor(userOk || emailOk, SocialLoginDialogFragment.this.usernameField);
                if(SocialLoginDialogFragment.this.passwordField.getText().toString().length() > 0)
                {
                    passwordOk = true;
                }

                SocialLoginDialogFragment.this.setIconFor(passwordOk, SocialLoginDialogFragment.this.passwordField);
                // A 20-character entry that isEmail accepts, with password "x", enables the
                // button. The same entry with an empty password does not.
                boolean enabled = (userOk || emailOk) && passwordOk;
                Button button = SocialLoginDialogFragment.this.getPositiveButton();
                // getPositiveButton may return null, and then only the field marks change.
                if(button != null)
                {
                    button.setEnabled(enabled);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        };
    }

    @Override
    protected AlertValidation.Validator createValidator(Context context)
    {
        return new AlertValidation.Validator()
        {
            @Override
            public boolean validate(DialogInterface dialog)
            {
                // The listener is set only by newInstance. A fragment built with the no-arg
                // constructor has none and closes in onCreate.
                if(SocialLoginDialogFragment.this.listener != null)
                {
                    SocialLoginDialogFragment.this.listener.onLogin(SocialLoginDialogFragment.this.usernameField.getText().toString(), SocialLoginDialogFragment.this.passwordField.getText().toString());
                }

                // Returns true in every case after the listener, if any, has the entries. No text
                // is checked here; the watcher already gates the button.
                return true;
            }
        };
    }

    /**
     * Receives the untrimmed text of both fields.
     */
    public interface LoginListener
    {
        void onLogin(String username, String password);
    }
}
