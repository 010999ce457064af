package oracle.dbtools.sdw;

/**
 * The messages of the object browser services ({@link SDWXMLDisplay}). Their bundle has the name
 * of this class: {@code oracle/dbtools/sdw/SDWMessages.properties}.
 */
public final class SDWMessages {

	private SDWMessages() {
	}
}
