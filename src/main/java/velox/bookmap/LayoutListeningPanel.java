/*
 * Layered pane that runs the owning panel's relayout before each of its own layout passes.
 */
package velox.bookmap;

class LayoutListeningPanel extends BookmapGlPanel.LayeredPanel {
    final BookmapGlPanel owner;

    LayoutListeningPanel(final BookmapGlPanel owner) {
        // Qualified superclass constructor call that binds the inner LayeredPanel to this owner
        // instance.
        owner.super();
        this.owner = owner;
    }

    @Override
    public void doLayout() {
        owner.relayout();
        super.doLayout();
    }
}
