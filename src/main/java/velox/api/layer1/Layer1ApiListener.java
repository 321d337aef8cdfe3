package velox.api.layer1;

/**
 * Everything a provider reports.
 */
public interface Layer1ApiListener extends Layer1ApiDataListener, Layer1ApiMboDataListener,
        Layer1ApiInstrumentListener, Layer1ApiTradingListener, Layer1ApiAdminListener {
}
