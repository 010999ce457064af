package oracle.dbtools.rt.web;

/**
 * HTTP header names; the text of each is the name as sent.
 */
public enum HttpHeader {
    CONTENT_TYPE("Content-Type");

    private HttpHeader(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    private final String name;
}
