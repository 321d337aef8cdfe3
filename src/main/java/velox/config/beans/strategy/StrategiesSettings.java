/*
 * Keeps known strategies in insertion order keyed by name, plus a map from a name to the last
 * strategy selected for it. Copying goes through setFrom, which takes only the strategy map from
 * the source; reset empties both maps.
 */
package velox.config.beans.strategy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StrategiesSettings {

    private LinkedHashMap<String, StrategyInfo> strategies;
    private Map<String, String> lastSelectedStrategy = new HashMap<>();

    public StrategiesSettings(){
        this.setDefaults();
    }

    public StrategiesSettings(StrategiesSettings settings){
        if(settings==null){
            this.setDefaults();
        }else{
            this.setFrom(settings);
        }
    }

    public void setFrom(StrategiesSettings settings){
        if(settings!=null){
            // LinkedHashMap.clone is shallow: the copy has its own entries and order, but its
            // StrategyInfo values are the same objects as in the source.
            this.strategies = (LinkedHashMap<String, StrategyInfo>) settings.strategies.clone();
        }else{
            this.strategies = new LinkedHashMap<>();
        }
    }

    public void setDefaults(){
        strategies = new LinkedHashMap<>();
    }

    public Map<String, StrategyInfo> getStrategiesMap(){
        return strategies;
    }

    public boolean isEmpty(){
        return strategies.isEmpty();
    }

    public String getLastSelectedStrategy(String strategyName){
        // A null name is never stored by setLastSelectedStrategy, so looking it up is skipped and
        // null is returned.
        if(strategyName==null){
            return null;
        }else{
            return lastSelectedStrategy.get(strategyName);
        }
    }
    
    public void setLastSelectedStrategy(String strategyName, String selectedStrategy){
        if(strategyName!=null) {
            lastSelectedStrategy.put(strategyName, selectedStrategy);
        }
    }

    public void reset(){
        lastSelectedStrategy.clear();
        strategies.clear();
    }
}
