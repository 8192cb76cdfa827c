/*
 * Opens the two account dialog fragments over a freshly built login activity and types into their
 * fields. It checks when the positive button turns on and which valid or invalid drawable each
 * field shows on its right. The show helper stores the dialog that field, signIn and mark read, so
 * every test calls it first. Each test passes an anonymous listener that copies its arguments into
 * an array, letting the asserts see exactly what the click handed over.
 */
package com.zaldaro.api.lib.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.zaldaro.R;
import com.zaldaro.SessionReset;
import com.zaldaro.login.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account dialogs after a social sign-in that is not linked yet: their field checks. */
@RunWith(RobolectricTestRunner.class)
public class SocialDialogsTest {

    private LoginActivity activity;
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the activity is built, so every test's activity starts from the
        // reset state.
        SessionReset.reset(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void show(WatcherDialogFragment fragment) {
        fragment.show(activity.getSupportFragmentManager(), "SOCIAL_REGISTER_DIALOG");
        // Showing a fragment commits a transaction that runs later; idling the main looper runs it
        // so getDialog is no longer null.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) fragment.getDialog();
    }

    private EditText field(int id) {
        return (EditText) dialog.findViewById(id);
    }

    private Button signIn() {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Returns the resource id of the right-hand compound drawable, so asserts can compare it with
     * R.drawable.bg_valid or bg_invalid.
     */
    private int mark(int id) {
        return shadowOf(field(id)).getCompoundDrawablesWithIntrinsicBoundsRight();
    }

    @Test
    public void registerNeedsValidEmailNameAndMatchingPasswords() {
        final String[] registered = new String[3];
        show(SocialRegisterDialogFragment.newInstance(new SocialRegisterDialogFragment.RegisterListener() {
            @Override
            public void onRegister(String username, String password, String email) {
                registered[0] = username;
                registered[1] = password;
                registered[2] = email;
            }
        }));
        // With every field empty, the button starts disabled.
        assertFalse(signIn().isEnabled());

        field(R.id.username).setText("ann");
        field(R.id.password).setText("secret");
        field(R.id.password_confirm).setText("secret");
        field(R.id.email).setText("ann@example");
        assertFalse("invalid e-mail", signIn().isEnabled());
        assertEquals(R.drawable.bg_invalid, mark(R.id.email));
        assertEquals(R.drawable.bg_valid, mark(R.id.username));

        field(R.id.email).setText("ann@example.com");
        // The confirmation differs from the password only by case and still disables the button,
        // so the comparison is case-sensitive.
        field(R.id.password_confirm).setText("secreT");
        assertFalse("passwords differ", signIn().isEnabled());
        field(R.id.password_confirm).setText("secret");
        // The name "fifteen-chars-x" has 15 characters, one over the limit of 14 named in the
        // message.
        field(R.id.username).setText("fifteen-chars-x");
        assertFalse("name longer than 14", signIn().isEnabled());
        field(R.id.username).setText("ann");
        assertTrue(signIn().isEnabled());
        assertEquals(R.drawable.bg_valid, mark(R.id.email));

        // The click hands the fields to the listener in username, password, email order and also
        // dismisses the dialog.
        signIn().performClick();
        assertArrayEquals(new String[] {"ann", "secret", "ann@example.com"}, registered);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loginTakesShortNameOrEmailAndAPassword() {
        final String[] login = new String[2];
        show(SocialLoginDialogFragment.newInstance(new SocialLoginDialogFragment.LoginListener() {
            @Override
            public void onLogin(String username, String password) {
                login[0] = username;
                login[1] = password;
            }
        }));
        // The name "a-very-long-username" has 20 characters and is refused. The same text with a
        // domain added is accepted, so the login field takes either a short name or an e-mail
        // address.
        field(R.id.username).setText("a-very-long-username");
        field(R.id.password).setText("pw");
        assertFalse(signIn().isEnabled());
        assertEquals(R.drawable.bg_invalid, mark(R.id.username));
        field(R.id.username).setText("a-very-long-username@example.com");
        assertTrue(signIn().isEnabled());
        field(R.id.password).setText("");
        assertFalse(signIn().isEnabled());
        // The null slot shows the listener has not run while the button was disabled.
        assertNull(login[0]);
        field(R.id.password).setText("pw");
        signIn().performClick();
        assertArrayEquals(new String[] {"a-very-long-username@example.com", "pw"}, login);
    }
}
