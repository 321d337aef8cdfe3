/*
 * Checks that each ProviderType maps back from its programmatic name and that unknown names throw.
 * It also checks how the external, dxFeed and crypto groupings answer for sample types.
 */
package velox.api.layer1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ProviderType;

/**
 * Provider types as settings store them and as the connection code groups them.
 */
class ProviderTypeCoreTest {

    @Test
    void everyTypeIsFoundAgainByItsStoredNameAndUnknownNamesAreRejected() {
        for (ProviderType type : ProviderType.values()) {
            // Each type's stored name must lead back to that same type, so no two types may share
            // a programmatic name.
            assertEquals(type, ProviderType.valueOfProgrammaticName(type.getProgrammaticName()));
        }
        assertThrows(IllegalArgumentException.class, () -> ProviderType.valueOfProgrammaticName("NO SUCH"));
    }

    @Test
    void externalSlotsAreCountedAndOnlyTheyAreExternal() {
        // Every index below the external count must yield an external type; DXFEED is checked to
        // be outside that group.
        for (int i = 0; i < ProviderType.getExternalProvidersCount(); i++) {
            assertTrue(ProviderType.getExternalByIndex(i).isExternal());
        }
        assertFalse(ProviderType.DXFEED.isExternal());
        assertTrue(ProviderType.DXFEED_INDEXES.isDxFeedLive());
        assertTrue(ProviderType.DXDEMO.isDxFeed());
        assertFalse(ProviderType.DXDEMO.isDxFeedLive());
        assertTrue(ProviderType.GDAX.isCrypto());
    }
}
