package oracle.dbtools.rt.web;

import java.util.Locale;

import oracle.dbtools.http.ContentTypes;

/**
 * A parsed {@code Content-Type} value: its media type ({@code type/subtype}, lower case) and the
 * text as given, parameters included.
 */
public final class ContentType {

    private ContentType(String text, String mediaType) {
        this.text = text;
        this.mediaType = mediaType;
    }

    /**
     * @throws IllegalArgumentException when the text has no {@code type/subtype}
     */
    public static ContentType contentType(CharSequence text) {
        String value = text.toString().trim();
        int semicolon = value.indexOf(';');
        String mediaType = (semicolon < 0 ? value : value.substring(0, semicolon)).trim().toLowerCase(Locale.ROOT);
        int slash = mediaType.indexOf('/');
        if (slash <= 0 || slash == mediaType.length() - 1) {
            throw new IllegalArgumentException("Not a content type: " + text);
        }
        return new ContentType(value, mediaType);
    }

    /**
     * Whether the media type, parameters ignored, is one of the types.
     */
    public boolean matches(Iterable<ContentTypes> types) {
        for (ContentTypes type : types) {
            if (mediaType.equalsIgnoreCase(type.mediaType())) {
                return true;
            }
        }
        return false;
    }

    public String mediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return text;
    }

    private final String text;
    private final String mediaType;
}
