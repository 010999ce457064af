// Stand-in for the Universal Connection Pool (outside code): the callback that matches and configures labeled connections.
package oracle.ucp;

import java.util.Properties;

/**
 * Chooses among pooled connections by their labels and configures a connection to the labels
 * requested.
 */
public interface ConnectionLabelingCallback {

	/**
	 * The cost of turning a connection with {@code currentLabels} into one with
	 * {@code reqLabels}: 0 for a perfect match, {@link Integer#MAX_VALUE} when it cannot be used.
	 */
	int cost(Properties reqLabels, Properties currentLabels);

	/**
	 * Configures the connection to the requested labels.
	 *
	 * @return false when the connection could not be configured
	 */
	boolean configure(Properties reqLabels, Object conn);
}
