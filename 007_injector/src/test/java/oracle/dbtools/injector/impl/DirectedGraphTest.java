/*
 * Checks two DirectedGraph behaviours. Path listing skips an edge leading back into the current
 * path and goes on to later edges. The REPORT policy finds a cycle that root R cannot reach and
 * throws with it in the message.
 */
package oracle.dbtools.injector.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DirectedGraphTest {

	@Test
	public void pathsGoOnPastAnEdgeBackIntoThePath() {
		// A's edge back to S comes before its edge to F
		DirectedGraph<String, String> graph = DirectedGraph.<String, String>builder()
			.connect("S", "A", "sa").connect("A", "S", "as").connect("A", "F", "af").build();
		StringBuilder paths = new StringBuilder();
		// S -> A -> S is skipped as a loop, leaving one path.
		for (Path<String, String> path : graph.paths(graph.index("S"), graph.index("F"))) {
			paths.append(path).append(';');
		}
		assertEquals("S -> A -> F;", paths.toString());
	}

	@Test
	public void reportsACycleThatNoRootReaches() {
		try {
			DirectedGraph.<String, String>builder().cyclePolicy(DirectedGraph.CyclePolicy.REPORT)
				.connect("R", "X", "rx").connect("A", "B", "ab").connect("B", "A", "ba").build();
			fail();
		} catch (DirectedGraphCycleException e) {
			// The cycle is printed from A, with A repeated at the end.
			assertEquals("Cycles found: A -> B -> A", e.getMessage());
		}
	}
}
