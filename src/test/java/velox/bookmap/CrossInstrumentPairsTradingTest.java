/*
 * Checks cross instrument pairs against settings kept in memory for the run: putTargets links a
 * root symbol to target roots, registerTargets turns them into target aliases for one chart's
 * account and tells its state listener, and startTrading pairs two open charts. An active pair is
 * written to the workspace settings loaded in settingsInMemory, where the first test reads it
 * back. A provider whose type is external gets no targets at all.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.ProviderType;
import velox.config.beans.CrossInstrumentTradingPairState;
import velox.embedded.SettingsStorage;

/**
 * Cross instrument trading pairs of one provider: targets derived from a linked template, a pair
 * started once both charts are open, and its saved state.
 */
class CrossInstrumentPairsTradingTest {

    @BeforeAll
    static void settingsInMemory() {
        // The map stands behind the storage, so every key saved during the run can be loaded
        // again.
        Map<String, byte[]> stored = new HashMap<>();
        try {
            SettingsManager.init(new SettingsStorage() {
                @Override
                public void saveSettings(String key, byte[] data) {
                    stored.put(key, data);
                }

                @Override
                public byte[] loadSettings(String key) {
                    return stored.get(key);
                }
            });
        } catch (IllegalStateException alreadyInitialized) {
            // another test of this run made the settings manager first
        }
        // A new untitled workspace, where the active pairs are saved.
        SettingsManager.getInstance().loadWorkspace(null, null, false);
    }

    static InstrumentTracker chart(String alias, String symbol) {
        // The alias becomes the tracker's account, which every call of the manager below is keyed
        // by.
        return new InstrumentTracker(alias, new InstrumentInfo(symbol, "CME", "FUT", 0.25, 50, symbol, false));
    }

    @Test
    void linkedTemplateGivesContractTargetsAndThePairStartsOnceBothChartsAreOpen() {
        List<String> events = new ArrayList<>();
        CrossInstrumentTradingManager ctm = new CrossInstrumentTradingManager(new CrossInstrumentTradingManager.CrossTradingListener() {
            public void onTradingPairsChanged() { events.add("changed"); }
            public void onTradingPairEnabled(String fromAlias, String toAlias) { events.add(fromAlias + ">" + toAlias); }
        }, new HashMap<>());
        // As CrossTradeManager fills it from a registry entry that links ES to MES.
        ctm.putTargets("ES", Set.of("MES"));
        InstrumentTracker es = chart("r.ESZ6@CME", "ESZ6");
        InstrumentTracker mes = chart("r.MESZ6@CME", "MESZ6");
        ctm.registerTargets(es.account, new CrossTradeManager.StateListener() {
            public void onStop() { events.add("stop"); }
            public void onStart() { events.add("start"); }
        }, es.instrumentInfo, ProviderType.RITHMIC);
        // The target alias is built from the chart's own: the MES root replaces ES in r.ESZ6@CME,
        // giving r.MESZ6@CME.
        assertEquals(List.of("r.MESZ6@CME"), ctm.getTargets(es.account));
        // Registering the targets calls onStart and then onStop on the listener, in that order.
        assertEquals(List.of("start", "stop"), events);

        ctm.addOpenChart(es);
        // Refused while the MES chart is not open yet.
        assertFalse(ctm.startTrading(es.account, mes.account));
        ctm.addOpenChart(mes);
        // The reverse direction is refused even with both charts open; only ES was registered with
        // targets.
        assertFalse(ctm.startTrading(mes.account, es.account));
        assertTrue(ctm.startTrading(es.account, mes.account));
        assertTrue(ctm.isPairActive(es.account, mes.account));
        assertEquals(mes.account, ctm.getTargetAlias(es.account));
        assertEquals(mes, ctm.getTargetChart(es));

        // Starting the pair saved it in the workspace settings, with MES as its target.
        List<CrossInstrumentTradingPairState> saved = SettingsManager.getInstance().getWorkspaceSettings().getCrossInstrumentTradingPairs();
        assertEquals(1, saved.size());
        assertEquals(mes.account, saved.get(0).getTargetInstrumentAlias());
    }

    @Test
    void anExternalProviderGetsNoTargets() {
        CrossInstrumentTradingManager ctm = new CrossInstrumentTradingManager(null, new HashMap<>());
        ctm.putTargets("ES", Set.of("MES"));
        InstrumentTracker es = chart("x.ESZ6@CME", "ESZ6");
        ProviderType external = null;
        // The last external type in declaration order is kept; if none is external, null is passed
        // on.
        for (ProviderType type : ProviderType.values()) {
            if (type.isExternal()) {
                external = type;
            }
        }
        ctm.registerTargets(es.account, null, es.instrumentInfo, external);
        assertTrue(ctm.getTargets(es.account).isEmpty());
    }
}
