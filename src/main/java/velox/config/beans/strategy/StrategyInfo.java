/*
 * Records one strategy's file, entry point and load and enable flags. The constructor builds its
 * own File and EntryPoint copies, while setInfo takes over the other object's references.
 * isAutoLoad is a nullable Boolean that setInfo and getIsAutoLoad both read as false when null.
 */
package velox.config.beans.strategy;

import java.io.File;

public class StrategyInfo {
    public File         file;
    public EntryPoint   entryPoint;
    public boolean      wasEnabled;
    public boolean      isDisableOnLoad;
    public boolean      isAutoEnable;
    private Boolean     isAutoLoad;

    private StrategyInfo(){}

    public StrategyInfo(File file, EntryPoint entryPoint, boolean wasEnabled, boolean isDisableOnLoad, boolean isAutoEnable, boolean isAutoLoad) {
        // Requires non-null file and entryPoint arguments; the new File is built from the same
        // path.
        this.file           = new File(file.getPath()); // duplicate
        this.entryPoint     = new EntryPoint(entryPoint);
        this.wasEnabled     = wasEnabled;
        this.isDisableOnLoad= isDisableOnLoad;
        this.isAutoEnable   = isAutoEnable;
        this.isAutoLoad    = isAutoLoad;
    }


    public void setInfo(StrategyInfo info){
        this.file               = info.file;
        this.entryPoint             = info.entryPoint;
        this.wasEnabled          = info.wasEnabled;
        this.isDisableOnLoad      = info.isDisableOnLoad;
        this.isAutoEnable        = info.isAutoEnable;
        this.isAutoLoad         = info.isAutoLoad == null ? false : info.isAutoLoad;
    }

    public Boolean getIsAutoLoad(){
        return isAutoLoad == null ? false : isAutoLoad;
    }
    @Override
    public String toString() {
        // Prints isAutoLoad as stored, so it can show null where getIsAutoLoad reports false.
        return "StrategyInfo [file=" + file + ", entryPoint=" + entryPoint + ", wasEnabled=" + wasEnabled + ", isDisableOnLoad="
                + isDisableOnLoad + ", isAutoEnable=" + isAutoEnable + ", isAutoLoad=" + isAutoLoad + "]";
    }
}
