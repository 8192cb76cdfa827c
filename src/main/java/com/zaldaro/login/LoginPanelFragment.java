/*
 * Handles the login screen's password and social sign-ins, and ends a successful one by starting
 * MyStoriesActivity and finishing the host activity. Password sign-in reads the two fields and
 * calls the story service on loginThread. Each social provider hands back an account that is
 * validated and then passed to signInWithSocial, with this fragment as the listener. onSuccess
 * then sorts the token: null is a failure, empty means an unlinked account and opens a choice
 * between logging into an existing user and registering a new one, and anything else proceeds.
 * showProgress and hideProgress bracket each asynchronous step.
 */
package com.zaldaro.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vk.sdk.api.model.VKApiUserFull;
import com.zaldaro.R;
import com.zaldaro.api.lib.base.BaseFragmentSocial;
import com.zaldaro.api.lib.domain.SocialNetwork;
import com.zaldaro.api.lib.login.SocialLoginDialogFragment;
import com.zaldaro.api.lib.login.SocialRegisterDialogFragment;
import com.zaldaro.mystories.MyStoriesActivity;

import org.obdarix.util.catcher.CrashCatcherActivity;
import org.obdarix.util.gui.ProgressTask;

import unnamed.PackageUtils;
import unnamed.AnalyticsHelper;
import unnamed.StoryService;

/**
 * Login screen. Password sign-in runs on a worker thread. Social sign-ins come back through the
 * base class hooks, and then through onSuccess or onRegisteredOrAuthorized.
 */
public class LoginPanelFragment extends BaseFragmentSocial implements StoryService.SocialAuthListener {

  /**
   * The thread of the latest password sign-in. Its interrupted flag is checked before any result
   * is posted to the UI.
   */
  protected Thread loginThread;

  private EditText loginEditText;
  private EditText passwordEditText;

  /**
   * The open account-choice dialog, kept so it can be dismissed before a new one is shown or once
   * a button is chosen.
   */
  private AlertDialog dialog;


  /**
   * Set only by the VK button, so onVkUserLoaded acts on a user load that follows a tap, and only
   * once per tap.
   */
  private boolean vkLoginPending = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the value is already in place while the base class's onCreate
    // runs.
    closeSessionOnCreate = true;

    super.onCreate(savedInstanceState);
  }

  @Override
  public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View result = inflater.inflate(R.layout.fragment_login_panel, container, false);

    loginEditText = (EditText) result.findViewById(R.id.login_edit_text);
    passwordEditText = (EditText) result.findViewById(R.id.password_edit_text);

    Button loginButton = (Button) result.findViewById(R.id.login_button);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The login button starts the password sign-in, which is implemented in clearWebView.
        clearWebView();
      }
    });

    Button forgotPasswordButton = (Button) result.findViewById(R.id.forgot_password_button);
    forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getHostActivity().startActivity(new Intent(getHostActivity(), ForgotPasswordActivity.class));
      }
    });

    Button regButton = (Button) result.findViewById(R.id.registration_button);
    regButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getHostActivity().startActivity(new Intent(getHostActivity(), RegistrationActivity.class));
      }
    });

    bindFacebookButton(result);
    bindTwitterButton(result);
    bindInstagramButton(result);
    bindVkButton(result);

    return result;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The base class gets the result first, so social sign-in flows can complete before the
    // fragment's default handling.
    handleActivityResult(getHostActivity(),  requestCode, resultCode, data);
    
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void bindFacebookButton(View view) {
    Button loginFacebookButton = (Button) view.findViewById(R.id.login_facebook_button);
    loginFacebookButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        loginFacebook();
      }
    });
  }

  @Override
  protected void onFacebookAccount(StoryService.FacebookAuth token) {
    Pair<SocialNetwork, String> pair = StoryService.getFacebookNetwork(token);
    // A pair is accepted only when first holds an account and second is null; in any other case
    // the callback does nothing.
    if (pair == null || pair.first == null || pair.second != null) return;
    loginWithSocial(pair.first);
  }

  private void bindTwitterButton(View view) {
    Button loginTwitterButton = (Button) view.findViewById(R.id.login_twitter_button);
    loginTwitterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loginTwitter();
      }
    });
  }

  /**
   * Tumblr accounts are ignored on this screen.
   */
  @Override
  protected void onTumblrAccount(StoryService.TumblrAuth token) {
  }

  @Override
  protected void onTwitterLoginSucceeded() {
    // ProgressTask fetches the Twitter account in the background and delivers it to onPostExecute,
    // which hands it to showTwitterInfo.
    new ProgressTask(getHostActivity(), R.string.Login, R.string.retrieving_twitter_info) {

      @Override
      protected Object doInBackground(Object[] voids) {
        return retrieveTwitterInfo((Void[]) voids);
      }

      @Override
      protected void onPostExecute(Object twitterInfoPair) {
        showTwitterInfo((Pair<SocialNetwork, String>) twitterInfoPair);
      }

      protected Pair<SocialNetwork, String> retrieveTwitterInfo(Void... voids) {
        return StoryService.getTwitterNetwork(LoginPanelFragment.this.getHostActivity());
      }

      protected void showTwitterInfo(Pair<SocialNetwork, String> twitterInfoPair) {
        // Lets ProgressTask run its own post-execute handling before the result is checked.
        super.onPostExecute(twitterInfoPair);

        // Uses the same validity rule as the other providers, but a failure shows a toast here
        // instead of being ignored.
        if (twitterInfoPair == null || twitterInfoPair.first == null || twitterInfoPair.second != null) {
          Toast.makeText(LoginPanelFragment.this.getHostActivity(), R.string.unable_toretrieve_twitter_info, Toast.LENGTH_LONG).show();
        } else {
          loginWithSocial(twitterInfoPair.first);
        }
      }

    }.execute(new Void[0]);
  }

  private void bindInstagramButton(View view) {
    Button loginInstagramButton = (Button) view.findViewById(R.id.login_instagram_button);
    loginInstagramButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        loginInstagram();
      }
    });
  }

  @Override
  protected void onAccountLoaded(SocialNetwork account) {
    Pair<SocialNetwork, String> pair = StoryService.wrapNetwork(account);
    if (pair == null || pair.first == null || pair.second != null) return;
    loginWithSocial(pair.first);
  }

  private void bindVkButton(View view) {
    Button loginVkButton = (Button) view.findViewById(R.id.login_vk_button);
    // The VK button is shown only when PackageUtils reports the VK app as installed; otherwise it
    // is removed from the layout with GONE.
    loginVkButton.setVisibility(PackageUtils.isVkontakteInstalled(getHostActivity()) ? View.VISIBLE : View.GONE);
    loginVkButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is set before loginVK, so the later onVkUserLoaded call is accepted.
        vkLoginPending = true;
        showProgress(R.string.Login, R.string.query_vk_info);
        loginVK();
      }
    });
  }

  @Override
  protected void onVkUserLoaded(VKApiUserFull user) {
    if (vkLoginPending) {
      vkLoginPending = false;
      Pair<SocialNetwork, String> pair = StoryService.getVkNetwork(user);
      // A rejected VK account only removes the progress that the button tap showed.
      if (pair == null || pair.first == null || pair.second != null) {
        hideProgress();
      }
      else {
        loginWithSocial(pair.first);
      }
    }
  }

  @Override
  protected void onLoginFailed() {
    // A social sign-in that failed or was cancelled leaves no progress behind.
    hideProgress();
  }

  private void loginWithSocial(SocialNetwork account) {
    showProgress(R.string.Login, R.string.signin_social);
    // Passes this fragment as the listener, so the outcome comes back through onSuccess.
    getService().signInWithSocial(getHostActivity(), this, account);
  }

  private void clearWebView() {
    showProgress(R.string.Login, R.string.Please_Wait);

    // Forces queued fragment transactions to run now, before the fields are read and the worker
    // starts.
    getHostActivity().getSupportFragmentManager().executePendingTransactions();

    // The credentials are read on the UI thread and captured as finals for the worker.
    final String login = loginEditText.getText().toString();
    final String password = passwordEditText.getText().toString();

    loginThread = new Thread(new Runnable() {
      @Override
      public void run() {
        CrashCatcherActivity.install(getHostActivity());

        // A blocking network call. A null token means the sign-in failed; in that case the
        // progress is hidden and nothing else is shown.
        final String accessToken = StoryService.getInstance(getHostActivity()).signIn(getHostActivity(), login, password);
        // An interrupted thread posts nothing, so its result never reaches the UI.
        if (!loginThread.isInterrupted()) {
          AnalyticsHelper.logDebug("StoryApp", "Access token received: " + (accessToken != null));

          getHostActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              hideProgress();

              if (accessToken != null) {
                fetchInstagramUser(accessToken);
              }
            }
          });
        }
      }
    });
    loginThread.start();
  }

  @Override
  public void onSuccess(String accessToken, String secretOrMessage, SocialNetwork account) {
    hideProgress();

    // an empty token means the social account is not linked to a user yet
    if (accessToken != null && accessToken.length() <= 0) {
      // For example, onSuccess("", msg, acct) lands here, onSuccess(null, "Bad password", acct)
      // shows "Bad password" in a dialog, and onSuccess("abc", msg, acct) goes on to
      // fetchInstagramUser.
      showSocialAccountChoice(account);
    }
    else if (accessToken == null) {
      // When there is no token, the second argument carries the text to show to the user.
      new AlertDialog.Builder(getHostActivity())
              .setTitle(R.string.login_failed_dialog_title)
              .setMessage(secretOrMessage)
              .setPositiveButton(R.string.ok_button, null)
              .show();
    }
    else {
      // proceed
      fetchInstagramUser(accessToken);
    }
  }

  @Override
  public void onRegisteredOrAuthorized(String message, String msg2, SocialNetwork account) {
    hideProgress();

    // A non-empty first argument counts as the session token; if it is null or empty, msg2 is
    // shown as the failure reason.
    if (message != null && message.length() > 0) {
      fetchInstagramUser(message);
    }
    else {
      new AlertDialog.Builder(getHostActivity())
              .setTitle(R.string.login_failed_dialog_title)
              .setMessage(msg2)
              .setPositiveButton(R.string.ok_button, null)
              .show();
    }
  }

  /**
   * The token is not used here. The host activity is finished so that Back does not return to the
   * login screen.
   */
  protected void fetchInstagramUser(String accessToken) {
    getHostActivity().startActivity(new Intent(getHostActivity(), MyStoriesActivity.class));
    getHostActivity().finish();
  }

  private void showSocialAccountChoice(final SocialNetwork network) {
    // Any earlier choice dialog is closed first, so at most one is on screen.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
    builder.setTitle(getString(R.string.conect_with, network.getDisplayName()));
    builder.setMessage(R.string.prompt_authorize_or_register_user);
    builder.setPositiveButton(R.string.use_existing, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The clicked dialog is the one held in the field, which is dismissed and cleared after
        // the follow-up dialog is opened.
        showLoginDialog(network);

        LoginPanelFragment.this.dialog.dismiss();
        LoginPanelFragment.this.dialog = null;
      }
    });
    builder.setNegativeButton(R.string.create_new, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        showRegisterDialog(network);

        LoginPanelFragment.this.dialog.dismiss();
        LoginPanelFragment.this.dialog = null;
      }
    });
    // The dialog cannot be cancelled, so the user has to choose between an existing user and a new
    // one.
    builder.setCancelable(false);
    dialog = builder.create();
    dialog.show();
  }

  private void showRegisterDialog(final SocialNetwork network) {
    SocialRegisterDialogFragment dialog = SocialRegisterDialogFragment.newInstance(new SocialRegisterDialogFragment.RegisterListener() {
      @Override
      public void onRegister(String username, String password, String email) {
        // If the register dialog returns any null field, nothing happens and no progress is shown.
        if (username == null || password == null || email == null) return;

        showProgress(R.string.Login, R.string.register_new_user);
        getService().registerWithSocial(getHostActivity(), network, LoginPanelFragment.this, username, email, password);
      }
    });
    // The child fragment manager ties the dialog's lifetime to this fragment.
    dialog.show(getChildFragmentManager(), "SOCIAL_REGISTER_DIALOG");
  }

  private void showLoginDialog(final SocialNetwork network) {
    SocialLoginDialogFragment df = SocialLoginDialogFragment.newInstance(new SocialLoginDialogFragment.LoginListener() {
      @Override
      public void onLogin(String username, String password) {
        // The request is sent only when both fields are non-null; otherwise the login dialog's
        // result is dropped.
        if (username != null && password != null) {
          showProgress(R.string.Login, R.string.authorize_user);
          getService().authorizeWithSocial(getHostActivity(), network, LoginPanelFragment.this, username, password);
        }
      }
    });
    df.show(getChildFragmentManager(), "SOCIAL_REGISTER_DIALOG");
  }
}
