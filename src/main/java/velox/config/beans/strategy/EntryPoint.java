/*
 * Holds a strategy name, a class name, an EntryPointMode and a simplified flag; the copy
 * constructor copies all four, while toString shows only the class name and equals compares only
 * mode and class name.
 */
package velox.config.beans.strategy;

public class EntryPoint {
    public String        strategyName;
    public String        className;
    public EntryPointMode mode;
    public boolean         simplified;

    private EntryPoint(){}

    public EntryPoint(EntryPoint entryPoint){
        this(entryPoint.strategyName, entryPoint.className, entryPoint.mode, entryPoint.simplified);
    }

    public EntryPoint(String strategyName, String className, EntryPointMode mode, boolean simplified) {
        this.strategyName = strategyName;
        this.className    = className;
        this.mode         = mode;
        this.simplified   = simplified;
    }


    @Override
    public String toString() {
        return className;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof EntryPoint){
            // Two entry points with different strategy names or simplified flags still count as
            // equal; the argument's className must be non-null.
            return (((EntryPoint)o).mode == mode && ((EntryPoint)o).className.equals(className));
        }
        return false;
    }
}
