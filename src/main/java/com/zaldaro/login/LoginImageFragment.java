/*
 * Alternates between the two children of the layout's ViewSwitcher. A Timer created with the view
 * flips it every 5 seconds, after a first 5-second delay, and each flip is posted to the UI
 * thread. The timer is cancelled when the fragment is destroyed.
 */
package com.zaldaro.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.zaldaro.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoginImageFragment extends Fragment {

  private Timer timer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View result = inflater.inflate(R.layout.fragment_login_image, container, false);

    // If the view is created again, the previous timer is cancelled, so only one timer flips the
    // switcher.
    if (timer != null) timer.cancel();
    timer = new Timer();
    timer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        // TimerTask runs on the Timer's own thread, so the view change is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            ViewSwitcher switcher = (ViewSwitcher) result.findViewById(R.id.switcher);
            if (switcher != null) {
              // Toggles the switcher: child 0 moves to the next child, and any other child moves
              // back one, so two children alternate 0, 1, 0.
              if (switcher.getDisplayedChild() == 0) switcher.showNext();
              else switcher.showPrevious();
            }
          }
        });
      }
    }, 5000l, 5000l);

    return result;
  }

  @Override
  public void onDestroy() {
    // cancel stops any further runs, and purge drops the cancelled tasks from the timer's queue.
    timer.cancel();
    timer.purge();

    super.onDestroy();
  }
}
