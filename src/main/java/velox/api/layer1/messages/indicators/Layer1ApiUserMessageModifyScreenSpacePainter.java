/*
 * Describes a screen space painter to add or remove as an immutable message built through the
 * nested Builder. The Builder takes the owner class and user name, deriving the full name by the
 * same rule as indicators, or copies an existing message. build hands it to the private
 * constructor, which replaces a null alias filter with one that accepts every alias.
 */
package velox.api.layer1.messages.indicators;

import velox.api.layer1.layers.strategies.interfaces.ScreenSpaceCanvasFactory;

/**
 * Adds (isAdd) or removes a screen space painter, known by its full name like an indicator.
 */
public class Layer1ApiUserMessageModifyScreenSpacePainter {

    /**
     * A painter drawing on canvases it creates through the factory it is given.
     */
    public interface ScreenSpacePainter {
        void dispose();
    }

    /**
     * Makes the painter of one instrument.
     */
    public interface ScreenSpacePainterFactory {
        /**
         * Receives the indicator's name and alias together with the canvas factory the painter
         * creates its canvases through.
         */
        ScreenSpacePainter createScreenSpacePainter(String indicatorName, String indicatorAlias,
                ScreenSpaceCanvasFactory screenSpaceCanvasFactory);
    }

    public final String ownerClassName;
    public final String fullName;
    public final boolean isAdd;
    public final ScreenSpacePainterFactory screenSpacePainterFactory;
    public final AliasFilter aliasFilter;

    private Layer1ApiUserMessageModifyScreenSpacePainter(Builder b) {
        ownerClassName = b.ownerClassName;
        fullName = b.fullName;
        isAdd = b.isAdd;
        screenSpacePainterFactory = b.screenSpacePainterFactory;
        // Never null afterwards; Builder(message) copies this accept-all filter, so a rebuilt
        // message keeps it.
        aliasFilter = b.aliasFilter != null ? b.aliasFilter : alias -> true;
    }

    public static Builder builder(Class<?> ownerClass, String userName) {
        return new Builder(ownerClass, userName);
    }

    public static class Builder {
        private String ownerClassName;
        private String fullName;
        private boolean isAdd;
        private ScreenSpacePainterFactory screenSpacePainterFactory;
        private AliasFilter aliasFilter;

        public Builder(Class<?> ownerClass, String userName) {
            ownerClassName = ownerClass.getName();
            // Same rule as indicators: p.Foo with Draw gives p.Foo#Draw. The user name is kept
            // only inside fullName, and this Builder has no way to extend it.
            fullName = Layer1ApiUserMessageModifyIndicator.predictFullName(ownerClass, userName);
        }

        public Builder(Layer1ApiUserMessageModifyScreenSpacePainter message) {
            ownerClassName = message.ownerClassName;
            fullName = message.fullName;
            isAdd = message.isAdd;
            screenSpacePainterFactory = message.screenSpacePainterFactory;
            aliasFilter = message.aliasFilter;
        }

        /**
         * isAdd starts false, so a Builder that never calls this makes a removal message.
         */
        public Builder setIsAdd(boolean isAdd) {
            this.isAdd = isAdd;
            return this;
        }

        public Builder setScreenSpacePainterFactory(ScreenSpacePainterFactory screenSpacePainterFactory) {
            this.screenSpacePainterFactory = screenSpacePainterFactory;
            return this;
        }

        public Builder setAliasFilter(AliasFilter aliasFilter) {
            this.aliasFilter = aliasFilter;
            return this;
        }

        public Layer1ApiUserMessageModifyScreenSpacePainter build() {
            return new Layer1ApiUserMessageModifyScreenSpacePainter(this);
        }
    }
}
