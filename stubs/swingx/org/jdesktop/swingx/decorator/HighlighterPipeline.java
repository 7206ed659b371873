/*
 * Stand-in for SwingX's old HighlighterPipeline, which no SwingX served on
 * Maven Central still has: it hands its highlighters on to CompoundHighlighter.
 */
package org.jdesktop.swingx.decorator;

public class HighlighterPipeline extends CompoundHighlighter {

    public HighlighterPipeline(Highlighter[] highlighters) {
        super(highlighters);
    }
}
