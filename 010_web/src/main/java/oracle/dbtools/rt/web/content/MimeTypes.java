/*
 * Maps a path to a ContentType through the shared ContentTypesProvider, returning null when the
 * provider reports its unknown media type.
 */
package oracle.dbtools.rt.web.content;

import oracle.dbtools.http.ContentTypes;
import oracle.dbtools.http.ContentTypesProvider;
import oracle.dbtools.rt.web.ContentType;

public class MimeTypes {

    public static ContentType get(String path) {
        ContentType  match       = null;
        
        String text = ContentTypesProvider.getInstance().contentTypeForPath(path).mediaType();
        if(!ContentTypes.UNKNOWN.mediaType().equals(text)) {
        	match = ContentType.contentType(text);
        }
        return match;
    }
}
