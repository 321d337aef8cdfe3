package velox.bookmap;

import java.io.Closeable;
import java.io.File;

import velox.api.layer1.Layer1ApiAdvancedGeneratorCreator;
import velox.api.layer1.Layer1ApiFinishable;
import velox.api.layer1.Layer1ApiInstrumentSpecificEnabledStateProvider;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1CustomPanelsGetter;
import velox.api.layer1.common.Log;
import velox.config.beans.strategy.EntryPoint;
import velox.config.beans.strategy.StrategyInfo;

/**
 * Strategy runner
 */
public class StrategyRunner {

  public boolean active;
  public final File file;
  public final EntryPoint entryPoint;
  public String name;
  public ClassLoader loader;
  public Object strategy;
  public Layer1ApiProvider provider;
  public boolean loaded;
  public boolean running;
  public Throwable error;
  public Runnable stopAction;
  public boolean alwaysRun;
  public boolean autoStart;
  public boolean autoStop;
  public boolean isolated;
  public boolean startEnabled, detached, readOnly, builtIn, showInList;
  public boolean tradingStrategy;

  public final ErrorHandler errorHandler;
  /**
   * The application's own loader. closeLoader never closes it.
   */
  public static final ClassLoader classLoader =
      StrategyLoader.class.getClassLoader();

  public boolean autoEnable, autoLoad;
  public boolean failedToLoad;
  public Layer1ApiInstrumentSpecificEnabledStateProvider enabledStateProvider;

  /**
   * The display name starts as the entry point's class name. autoEnable and autoLoad start true
   * until applyInfo overrides them.
   */
  public StrategyRunner(File file,
      EntryPoint entryPoint, boolean active,
      ErrorHandler errorHandler) {
    super();
    this.file = file;
    this.entryPoint = entryPoint;
    this.active = active;
    this.name = entryPoint.className;
    this.errorHandler = errorHandler;
    autoEnable = true;
    autoLoad = true;
  }

  @Override
  public String toString() {
    return name;
  }

  public String getClassName() {
    return entryPoint.className;
  }

  /**
   * When requested and supported, indicator removal runs before finish. A failure in either step
   * is logged and does not stop the next step. An instance that is not a Layer1ApiFinishable fails
   * its cast inside the try, and that failure is only logged.
   */
  public void stop(boolean removeIndicators) throws Exception {
    if (removeIndicators) {
      Layer1ApiAdvancedGeneratorCreator generatorCreator =
          getGeneratorCreator();
      if (generatorCreator != null) {
        try {
          generatorCreator.onRemoveIndicators();
        } catch (Exception e) {
          Log.error(
              "Exception while notifying strategy of generator removal",
              e);
        }
      }
    }
    try {
      finishable().finish();
    } catch (Exception e) {
      Log.error("Exception while finishing strategy", e);
    }
  }


  public void closeLoader() throws Exception {
    // Only a Closeable loader other than the application's own is closed, and the field is then
    // cleared, so a second call does nothing. If close throws, the field keeps the loader and the
    // tracker is not told.
    if (loader != null && loader instanceof Closeable
        && loader != classLoader) {
      ((Closeable) loader).close();
      if (loader instanceof ModuleClassLoader) {
        ClassLoaderTracker.getInstance().onClosed((ModuleClassLoader) loader);
      }
      loader = null;
    }
  }

  public void applyInfo(StrategyInfo strategyInfo) {
    this.autoEnable = strategyInfo.isAutoEnable;
    // With alwaysRun false, running is true only when isDisableOnLoad is false and both
    // isAutoEnable and wasEnabled are true; flipping any one of these makes it false.
    this.running = alwaysRun
        || !strategyInfo.isDisableOnLoad && strategyInfo.isAutoEnable
        && strategyInfo.wasEnabled;
    autoLoad = strategyInfo.getIsAutoLoad();

  }

  public StrategyInfo toInfo() {
    // Only running, loaded, autoEnable and autoLoad are saved, together with the file and entry
    // point.
    return new StrategyInfo(file, entryPoint, running, loaded,
        autoEnable, autoLoad);
  }

  /**
   * Calls go through ProxyFactory, and a thrown exception is passed to errorHandler together with
   * this runner.
   */
  private Layer1ApiFinishable finishable() {
    return Layer1ApiFinishable.class.cast(ProxyFactory.createProxy(Layer1ApiFinishable.class,
        Layer1ApiFinishable.class.cast(strategy),
        (exception, method, args) -> errorHandler
            .handleStrategyError(this, exception)));
  }

  public Layer1CustomPanelsGetter getCustomPanelsGetter() {
    if (strategy != null
        && strategy instanceof Layer1CustomPanelsGetter) {
      return (Layer1CustomPanelsGetter) ProxyFactory.createProxy(Layer1CustomPanelsGetter.class,
          (Layer1CustomPanelsGetter) strategy,
          (exception, method, args) -> errorHandler
              .handleStrategyError(this, exception));
    } else {
      // Returned when the strategy does not implement the panels interface.
      return null;
    }
  }

  public Layer1ApiAdvancedGeneratorCreator getGeneratorCreator() {
    if (strategy != null
        && strategy instanceof Layer1ApiAdvancedGeneratorCreator) {
      return (Layer1ApiAdvancedGeneratorCreator) ProxyFactory.createProxy(Layer1ApiAdvancedGeneratorCreator.class,
          (Layer1ApiAdvancedGeneratorCreator) strategy,
          (exception, method, args) -> errorHandler
              .handleStrategyError(this, exception));
    } else {
      return null;
    }
  }


  public interface ErrorHandler {
    boolean handleStrategyError(StrategyRunner runner,
        Throwable error);
  }

}
