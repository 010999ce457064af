package oracle.dbtools.rt;

/**
 * Anchor of the messages of the web front end: the bundle
 * {@code oracle/dbtools/rt/ResourceTemplateMessages.properties}, named after this class, as
 * {@link oracle.dbtools.common.TranslatableMessage} reads it.
 */
public final class ResourceTemplateMessages {

    private ResourceTemplateMessages() {
    }
}
