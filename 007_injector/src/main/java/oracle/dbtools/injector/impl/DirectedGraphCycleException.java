/*
 * Unchecked failure carrying each cycle found in a graph; the message joins them with "; ".
 */
package oracle.dbtools.injector.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The graph has cycles; carries every cycle found.
 */
class DirectedGraphCycleException extends RuntimeException {

    DirectedGraphCycleException(Collection<Path<?, ?>> cycles) {
        super("Cycles found: " + __Iterables.join(cycles, "; "));
        this.cycles = new ArrayList<>(cycles);
    }

    List<Path<?, ?>> cycles() {
        return cycles;
    }

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so a deserialized copy holds null here.
     */
    private final transient List<Path<?, ?>> cycles;
}
