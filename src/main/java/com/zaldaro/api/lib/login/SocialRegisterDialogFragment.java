/*
 * Registration dialog that collects a user name, a password, a password confirmation and an e-mail
 * address. It passes all of them except the confirmation to a RegisterListener. The overrides
 * supply the title, layout and button ids. onDialogCreated binds all four fields to the one
 * watcher. On each edit the watcher re-checks every field, marks each valid or invalid through
 * setIconFor and enables the positive button only when all four checks pass. The validator then
 * hands the entries over and answers true.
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

public class SocialRegisterDialogFragment extends WatcherDialogFragment
{
    private EditText usernameField;
    private EditText passwordField;
    private EditText passwordConfirmField;
    private EditText emailField;
    private RegisterListener listener;

    public SocialRegisterDialogFragment()
    {
    }

    public static SocialRegisterDialogFragment newInstance(RegisterListener listener)
    {
        SocialRegisterDialogFragment newFrag = new SocialRegisterDialogFragment();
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
        this.emailField = (EditText)view.findViewById(R.id.email);
        this.usernameField = (EditText)view.findViewById(R.id.username);
        this.passwordField = (EditText)view.findViewById(R.id.password);
        this.passwordConfirmField = (EditText)view.findViewById(R.id.password_confirm);
        // All four fields share the watcher, so a change to any one re-marks them all. Editing the
        // password therefore updates the confirmation mark as well.
        this.emailField.addTextChangedListener(this.watcher);
        this.passwordConfirmField.addTextChangedListener(this.watcher);
        this.usernameField.addTextChangedListener(this.watcher);
        this.passwordField.addTextChangedListener(this.watcher);
    }

    @Override
    protected int getTitleResId()
    {
        return R.string.register_user_title;
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.social_register;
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
                boolean passwordMatch = false;
                boolean emailOk = false;
                boolean enable = false;
                // Same 1-to-14 rule as the login dialog, but here an e-mail address in this field
                // gets no exception. A 20-character name fails even if it is an address.
                int userLength = SocialRegisterDialogFragment.this.usernameField.getText().toString().length();
                if(userLength > 0 && 15 > userLength)
                {
                    userOk = true;
                }

                SocialRegisterDialogFragment.this.setIconFor(userOk, SocialRegisterDialogFragment.this.usernameField);
                if(SocialRegisterDialogFragment.this.passwordField.getText().toString().length() > 0)
                {
                    passwordOk = true;
                }

                SocialRegisterDialogFragment.this.setIconFor(passwordOk, SocialRegisterDialogFragment.this.passwordField);
                // The confirmation must equal the password exactly and must not be empty. "abc"
                // and "abc" match; two empty fields do not; "abc" against "abc " fails on the
                // trailing space.
                if(SocialRegisterDialogFragment.this.passwordField.getText().toString().equals(SocialRegisterDialogFragment.this.passwordConfirmField.getText().toString()) && SocialRegisterDialogFragment.this.passwordConfirmField.getText().toString().length() > 0)
                {
                    passwordMatch = true;
                }

                SocialRegisterDialogFragment.this.setIconFor(passwordMatch, SocialRegisterDialogFragment.this.passwordConfirmField);
                // Only the e-mail field is checked with StringUtils.isEmail; the username field is
                // not.
                emailOk = StringUtils.isEmail(SocialRegisterDialogFragment.this.emailField.getText());
                SocialRegisterDialogFragment.this.setIconFor(emailOk, SocialRegisterDialogFragment.this.emailField);
                // All four checks must hold. With three passing, for example a mismatched
                // confirmation, the button stays disabled.
                enable = userOk && passwordOk && passwordMatch && emailOk;
                Button button = SocialRegisterDialogFragment.this.getPositiveButton();
                if(button != null)
                {
                    button.setEnabled(enable);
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
                if(SocialRegisterDialogFragment.this.listener != null)
                {
                    // The confirmation text is not passed on; it only gates the button.
                    SocialRegisterDialogFragment.this.listener.onRegister(SocialRegisterDialogFragment.this.usernameField.getText().toString(), SocialRegisterDialogFragment.this.passwordField.getText().toString(), SocialRegisterDialogFragment.this.emailField.getText().toString());
                }

                return true;
            }
        };
    }

    /**
     * Uses the same sign-in label as the login dialog.
     */
    @Override
    protected int getPositiveButtonResId()
    {
        return R.string.sign_in;
    }

    /**
     * Receives the untrimmed text of the username, password and e-mail, in that order.
     */
    public interface RegisterListener
    {
        void onRegister(String username, String password, String email);
    }
}
