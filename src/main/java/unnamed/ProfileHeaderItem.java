/*
 * Drawer header showing the user's name, an avatar and a logout button. The avatar comes from
 * ImageCache when it is there. Otherwise a placeholder is shown and a thumbnail is requested from
 * StoryService, whose callback fills the icon only if it answers the latest request. The userIcon
 * and pendingUrl fields carry that state between getView and the callback.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldaro.R;
import com.zaldaro.drawer.DrawerListAdapter;

import org.obdarix.util.image.ThumbSize;

public class ProfileHeaderItem implements DrawerItem {

    String username;
    String avatarUrl;
    View.OnClickListener logoutListener;
    String tag;
    /**
     * Points at the icon of the view built by the most recent getView, so a late callback draws
     * into that view.
     */
    ImageView userIcon;
    /**
     * Holds the value returned by the last getThumbnail call. It is not cleared after loading, so
     * the next cache miss cancels it first.
     */
    private String pendingUrl = null;

    public ProfileHeaderItem(String username, String avatarUrl,View.OnClickListener logoutListener,String tag) {
        this.username = username;
        this.avatarUrl = avatarUrl;
        this.logoutListener = logoutListener;
        this.tag = tag;
    }

    @Override
    public int getViewType() {
        return DrawerListAdapter.RowType.PROFILE_HEADER_ITEM.ordinal();
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.drawer_item_header_profile, parent, false);

        userIcon = (ImageView) convertView.findViewById(R.id.user_icon);

        // Must follow the userIcon assignment above, since loadIcon draws into that field.
        loadIcon(parent);

        ((TextView) convertView.findViewById(R.id.username_text_view)).setText(username);
        ((Button) convertView.findViewById(R.id.logout_button)).setOnClickListener(logoutListener);
        convertView.setTag(tag);

        return convertView;
    }

    private void loadIcon(View parent) {
        // A null or empty avatarUrl shows the default user icon and starts no request.
        if (avatarUrl != null && avatarUrl.length() != 0) {
            //first try to get drawable from cache
            ImageCache cache = ImageCache.getInstance(parent.getContext());
            ImageCache.RecyclingDrawable d = cache.get(avatarUrl);
            if (d != null) {
                userIcon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable
                        .icn_user_icon));
                ImageCache.setImageDrawableCounted(userIcon, d);
            } else {
                userIcon.setImageDrawable(
                        parent.getContext().getResources().getDrawable(R.drawable
                                .empty));
                //cancel old request
                if (pendingUrl != null) {
                    // The new request's value then replaces pendingUrl, so a late callback for the
                    // old request no longer matches.
                    StoryService.getInstance(parent.getContext()).cancel(pendingUrl);
                    pendingUrl = null;
                }
                //request new drawable
                pendingUrl = StoryService.getInstance(
                        parent.getContext()).getThumbnail(parent.getContext(),
                        null,avatarUrl,ThumbSize.MINI, true, new UserIconCallback());
            }
        } else {
            //set default user icon
            userIcon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable
                    .icn_user_icon));
        }
    }

    final class UserIconCallback extends Listener {

        private UserIconCallback() {
        }

        @Override
        public void onImageLoaded(String url, Drawable d) {
            // Compares the callback's url with the stored pending value, dropping results of
            // cancelled or replaced requests.
            if (pendingUrl != null && pendingUrl.equals(url)) {
                userIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                userIcon.setImageDrawable(d);
            }
        }
    }

}
