/*
 * Checks that LayoutService works out a block's occupancy from all of its feedback addresses. The
 * block stays occupied until every one of them reports free, and a report for a key it does not
 * own leaves it alone.
 */
package nl.elrivo.cs3.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import nl.elrivo.cs3.domain.BlockDefinition;
import nl.elrivo.cs3.feedback.FeedbackKey;
import nl.elrivo.cs3.runtime.BlockRuntimeState;

class LayoutServiceTest {

    @Test
    void blockStaysOccupiedWhileAnyOfItsFeedbacksIs() {
        FeedbackKey first = new FeedbackKey(true, 0, 1, 1);
        FeedbackKey second = new FeedbackKey(true, 0, 1, 2);
        BlockDefinition station = new BlockDefinition("b1", "Station");
        station.addFeedbackAddress(first);
        station.addFeedbackAddress(second);
        LayoutService layout = new LayoutService();
        layout.setBlocks(List.of(station, new BlockDefinition("b2", "Siding")));

        // Called after setBlocks, so the runtime is built from these two blocks.
        layout.initializeRuntime();
        BlockRuntimeState block = layout.getLayoutRuntime().getBlockByName("Station");

        // A block without feedbacks is not registered.
        assertEquals(1, layout.getLayoutRuntime().size());
        layout.updateFromFeedback(first, true);
        layout.updateFromFeedback(second, true);
        // Both feedbacks went on, then first went off: one is still occupied, so the block is too.
        layout.updateFromFeedback(first, false);
        assertTrue(block.isOccupied());
        // This key differs from first only in its first field, so it matches neither feedback of
        // the block.
        layout.updateFromFeedback(new FeedbackKey(false, 0, 1, 1), false);
        assertTrue(block.isOccupied());
        layout.updateFromFeedback(second, false);
        assertFalse(block.isOccupied());
    }
}
