/*
 * Abstract album source; MediaAlbumProvider implements getAlbums with MediaStore queries.
 */
package unnamed;

import java.util.List;

abstract public class AlbumProvider {

    abstract public List<? extends Album> getAlbums();

}
