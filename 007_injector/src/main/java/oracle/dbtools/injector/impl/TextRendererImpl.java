/*
 * Holds an optional edge checker and two optional formatters. The formatters back both format
 * methods, which are used by Text and by Path printing. using() wraps a caller's StringBuilder in
 * a Text whose render appends to it and whose done() returns that same builder, so several renders
 * can share one buffer.
 */
package oracle.dbtools.injector.impl;

import java.util.List;

/**
 * Renders a graph as text, one line per vertex followed by one line per edge, for example:
 *
 * <pre>
 * a.B
 *   -&gt; a.C via C
 * </pre>
 *
 * Null formatters print values with {@link String#valueOf(Object)}.
 */
class TextRendererImpl<V, E> {

    TextRendererImpl(EdgeChecker<V, E> edgeChecker, EdgeFormatter<V, E> edgeFormatter, VertexFormatter<V> vertexFormatter) {
        this.edgeChecker = edgeChecker;
        this.edgeFormatter = edgeFormatter;
        this.vertexFormatter = vertexFormatter;
    }

    Text using(StringBuilder text) {
        return new Text(text);
    }

    /**
     * Text.render does not consult the checker, so every edge is printed regardless of it.
     */
    EdgeChecker<V, E> edgeChecker() {
        return edgeChecker;
    }

    EdgeFormatter<V, E> edgeFormatter() {
        return edgeFormatter;
    }

    VertexFormatter<V> vertexFormatter() {
        return vertexFormatter;
    }

    String format(V value) {
        // Without a formatter, a null value prints as "null".
        return vertexFormatter == null ? String.valueOf(value) : vertexFormatter.format(value);
    }

    String format(V origin, E edge, V destination) {
        // The edge's own value is printed when no formatter is set; origin and destination are
        // then unused.
        return edgeFormatter == null ? String.valueOf(edge) : edgeFormatter.format(origin, edge, destination);
    }

    /**
     * The text being rendered.
     */
    final class Text {

        private Text(StringBuilder text) {
            this.text = text;
        }

        Text render(List<? extends Vertex<V, E>> vertices) {
            for (Vertex<V, E> vertex : vertices) {
                text.append(format(vertex.value())).append('\n');
                for (Edge<V, E> edge : vertex.edges()) {
                    V destination = edge.destination().value();
                    // Writes the destination, then " via " and the formatted edge, e.g. "  -> a.C
                    // via C".
                    text.append("  -> ").append(format(destination)).append(" via ")
                        .append(format(vertex.value(), edge.value(), destination)).append('\n');
                }
            }
            return this;
        }

        StringBuilder done() {
            return text;
        }

        private final StringBuilder text;
    }

    private final EdgeChecker<V, E> edgeChecker;
    private final EdgeFormatter<V, E> edgeFormatter;
    private final VertexFormatter<V> vertexFormatter;
}
