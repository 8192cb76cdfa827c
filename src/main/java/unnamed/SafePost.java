/*
 * A Post whose save drops any IOException, leaving callers unaware of failures.
 */
package unnamed;

import java.io.IOException;

/**
 * safe saves
 */
class SafePost extends Post {

    @Override
    public void save() {
        try {
            super.save();
        } catch (IOException e) {
            // noop
        }
    }
}
