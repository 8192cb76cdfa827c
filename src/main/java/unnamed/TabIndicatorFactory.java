package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaldaro.R;

/**
 * Builds the views shown as tab headers: the title on a background that marks the selected tab.
 */
public class TabIndicatorFactory {

    public static View createTabIndicator(String title, Context context) {
        TextView indicator = (TextView) LayoutInflater.from(context).inflate(R.layout.tab_indicator, null);
        indicator.setText(title);
        return indicator;
    }
}
