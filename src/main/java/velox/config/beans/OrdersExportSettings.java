/*
 * Holds the chosen order export format, with BOOKMAP as the default. The getter also falls back to
 * that default when null has been set.
 */
package velox.config.beans;

public class OrdersExportSettings {

    public enum ExporOrderFormat {
        /**
         * Extensions carry no leading dot; the plain-text one has two parts.
         */
        BOOKMAP("bmo"), PLAINTEXT("orders.csv");
        
        public String extension;
        
        ExporOrderFormat(String ext){
            extension = ext;
        }
    }

    private static final ExporOrderFormat EXPORT_ORDER_FORMAT_DEFAULT = ExporOrderFormat.BOOKMAP;

    private ExporOrderFormat exporOrderFormat;

    public OrdersExportSettings() {
        setDefaults();
    }

    /**
     * A null source gives defaults; a non-null source is copied even if its format is null, which
     * the getter later maps to the default.
     */
    public OrdersExportSettings(OrdersExportSettings source) {
        if (source == null) {
            setDefaults();
        } else {
            this.exporOrderFormat = source.exporOrderFormat;
        }
    }

    public void setDefaults() {
        this.exporOrderFormat = EXPORT_ORDER_FORMAT_DEFAULT;
    }

    public ExporOrderFormat getExporOrderFormat() {
        return exporOrderFormat == null ? EXPORT_ORDER_FORMAT_DEFAULT : exporOrderFormat;
    }

    public void setExporOrderFormat(ExporOrderFormat exportingFormat) {
        this.exporOrderFormat = exportingFormat;
    }
}
