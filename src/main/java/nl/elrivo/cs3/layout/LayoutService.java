/*
 * Holds the block definitions of a layout and builds a LayoutRuntime from them that tracks which
 * blocks are occupied. setBlocks must come before initializeRuntime, because the runtime registers
 * only the list held at that moment. Until a runtime exists, feedback updates are ignored and the
 * summary reports that it is not initialized. Occupancy changes come in through
 * updateFromFeedback, and the two logging methods report either the live occupancy or the static
 * definitions.
 */
package nl.elrivo.cs3.layout;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import nl.elrivo.cs3.domain.BlockDefinition;
import nl.elrivo.cs3.feedback.FeedbackKey;
import nl.elrivo.cs3.runtime.BlockRuntimeState;
import nl.elrivo.cs3.runtime.LayoutRuntime;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LayoutService {
	private static final Logger log = LogManager.getLogger(LayoutService.class);

	/**
	 * After setBlocks this is never null, because a null argument is replaced by an empty list.
	 * The caller's list is kept as given, not copied.
	 */
	private List<BlockDefinition> allBlocks = new ArrayList<>();
	private LayoutRuntime layoutRuntime;

	public void setBlocks(List<BlockDefinition> blocks) {
		this.allBlocks = (blocks != null) ? blocks : new ArrayList<>();
	}

	/**
	 * Each call discards the previous runtime with its occupancy state and starts a fresh one from
	 * allBlocks.
	 */
	public void initializeRuntime() {
		layoutRuntime = new LayoutRuntime();

		if (allBlocks != null && !allBlocks.isEmpty()) {
			layoutRuntime.registerBlocks(allBlocks);
			log.info("Initialized LayoutRuntime with {} runtime blocks from {} total blocks", layoutRuntime.size(), allBlocks.size());
			return;
		}

		log.info("Initialized LayoutRuntime with 0 blocks");
	}

	public LayoutRuntime getLayoutRuntime() {
		return layoutRuntime;
	}

	public void updateFromFeedback(FeedbackKey feedbackKey, boolean occupied) {
		if (layoutRuntime == null || feedbackKey == null) {
			return;
		}

		// The runtime is updated first and the block looked up afterwards, so the debug line shows
		// the state after this feedback. A key that maps to no block is dropped silently.
		boolean changed = layoutRuntime.onFeedbackChanged(feedbackKey, occupied);

		BlockRuntimeState block = layoutRuntime.getBlockByFeedback(feedbackKey);

		if (block == null) {
			return;
		}

		if (changed) {
			log.debug("Block '{}' changed to {}",
					block.getBlockName(),
					block.isOccupied() ? "OCCUPIED" : "FREE");
		}
	}

	public void logBlockSummary() {
		if (layoutRuntime == null) {
			log.info("Blocks: layoutRuntime not initialized");
			return;
		}

		int totalBlocks = (allBlocks != null) ? allBlocks.size() : 0;
		int runtimeBlocks = layoutRuntime.size();
		int occupiedBlocks = layoutRuntime.getOccupiedBlocks().size();
		// Free is runtime minus occupied, so definitions that are not in the runtime only count
		// toward total. For example, 15 defined, 12 runtime and 3 occupied log free=9.
		int freeBlocks = runtimeBlocks - occupiedBlocks;

		log.info("Blocks: total={} runtime={} occupied={} free={}",
				totalBlocks, runtimeBlocks, occupiedBlocks, freeBlocks);
	}

	public void printDefinedBlocks() {
		if (allBlocks == null || allBlocks.isEmpty()) {
			log.info("No blocks defined");
			return;
		}

		log.info("========== DEFINED BLOCKS ==========");

		List<BlockDefinition> sorted = new ArrayList<>(allBlocks);
		// Sorting a copy leaves the stored order untouched. A null name sorts as the empty string
		// and so comes first.
		sorted.sort(Comparator.comparing(b -> b.getName() == null ? "" : b.getName().toLowerCase()));

		int count = 0;
		for (BlockDefinition block : sorted) {
			count++;

			String name = block.getName() != null ? block.getName() : "<no name>";
			String direction = block.getDirection() != null ? block.getDirection() : "<no direction>";

			log.info("#{} block='{}' length={} direction={} " + "prev(c={}, b={}, s={}) next(c={}, b={}, s={})", count, name, formatTenthCm(block.getLengthTenthCm()), direction, formatTenthCm(block.getPrevClearanceTenthCm()), formatTenthCm(block.getPrevBrakeTenthCm()),
					formatTenthCm(block.getPrevStopTenthCm()), formatTenthCm(block.getNextClearanceTenthCm()), formatTenthCm(block.getNextBrakeTenthCm()), formatTenthCm(block.getNextStopTenthCm()));
		}

		log.info("========== {} BLOCKS ==========", count);
	}

	/**
	 * Renders tenths of a centimetre as centimetres with one decimal, so 1234 becomes 123.4.
	 * Locale.US keeps the decimal separator a dot.
	 */
	private String formatTenthCm(int value) {
		return String.format(Locale.US, "%.1f", value / 10.0);
	}

}
