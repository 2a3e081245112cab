/*
 * Holds the runtime view of a layout: one BlockRuntimeState per trimmed block name, plus an index
 * from each feedback key to the block that owns it. Definitions come in through registerBlock or
 * the registerBlocks variants; the variants skip entries without feedback addresses, and one of
 * them can seed occupancy from a predicate. After that, onFeedbackChanged routes each feedback
 * change to its block through the index. clearAllLiveState resets occupancy and keeps both maps.
 */
package nl.elrivo.cs3.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import nl.elrivo.cs3.domain.BlockDefinition;
import nl.elrivo.cs3.feedback.FeedbackKey;

public class LayoutRuntime {

	/**
	 * Keys are trimmed, non-empty names, and lookups trim their argument as well, so " B1 " and
	 * "B1" find the same block.
	 */
	private final Map<String, BlockRuntimeState> blocksByName = new LinkedHashMap<>();
	/**
	 * When blocks with different names list the same key, the block registered last owns it here,
	 * so onFeedbackChanged updates only that block.
	 */
	private final Map<FeedbackKey, BlockRuntimeState> blockByFeedback = new LinkedHashMap<>();

	/**
	 * Registreert één BlockDefinition in de runtime.
	 *
	 * Opmerking:
	 * - blocks zonder bruikbare naam worden overgeslagen
	 * - block-namen blijven leidend
	 */
	public void registerBlock(BlockDefinition definition) {
		Objects.requireNonNull(definition, "definition must not be null");

		// A null or blank name yields null, and the definition is then ignored without error.
		final String blockName = normalizeBlockName(definition.getName());
		if (blockName == null) {
			return;
		}

		final BlockRuntimeState state = new BlockRuntimeState(definition);
		// A later definition with the same name replaces the earlier state, and the feedbacks that
		// still lead to that state are dropped with it.
		final BlockRuntimeState previous = blocksByName.put(blockName, state);
		if (previous != null) {
			blockByFeedback.values().removeIf(replaced -> replaced == previous);
		}

		// Runs after the replaced state's mappings are removed, so that removal never clears the
		// new state's keys.
		for (FeedbackKey key : definition.getFeedbackAddresses()) {
			blockByFeedback.put(key, state);
		}
	}

	/**
	 * Registreert meerdere BlockDefinitions tegelijk.
	 */
	public void registerBlocks(Collection<BlockDefinition> definitions) {
		if (definitions == null) {
			return;
		}

		for (BlockDefinition definition : definitions) {
			if (definition == null) {
				continue;
			}

			if (definition.getFeedbackAddresses() == null || definition.getFeedbackAddresses().isEmpty()) {
				continue;
			}

			registerBlock(definition);
		}
	}

	/**
	 * Registers each definition the same way as the single-argument overload, then asks the
	 * predicate about every configured feedback and marks the ones it reports as active. Blocks
	 * therefore start with the occupancy that is already known. A null predicate registers the
	 * blocks without seeding them.
	 */
	public void registerBlocks(Collection<BlockDefinition> definitions, Predicate<FeedbackKey> isFeedbackOccupied) {
		if (definitions == null) {
			return;
		}

		for (BlockDefinition definition : definitions) {
			if (definition == null) {
				continue;
			}

			if (definition.getFeedbackAddresses() == null || definition.getFeedbackAddresses().isEmpty()) {
				continue;
			}

			registerBlock(definition);

			// Looked up again by name because registerBlock returns nothing; getBlockByName trims
			// the name the same way registration does.
			final BlockRuntimeState block = getBlockByName(definition.getName());
			initializeBlockOccupancy(block, isFeedbackOccupied);
		}
	}

	private void initializeBlockOccupancy(BlockRuntimeState block, Predicate<FeedbackKey> isFeedbackOccupied) {
		if (block == null || isFeedbackOccupied == null) {
			return;
		}

		for (FeedbackKey feedback : block.getConfiguredFeedbacks()) {
			if (isFeedbackOccupied.test(feedback)) {
				block.updateFeedback(feedback, true);
			}
		}
	}

	public BlockRuntimeState getBlockByName(String blockName) {
		if (blockName == null) {
			return null;
		}
		return blocksByName.get(blockName.trim());
	}

	public BlockRuntimeState getBlockByFeedback(FeedbackKey key) {
		return blockByFeedback.get(key);
	}

	public boolean containsBlock(String blockName) {
		if (blockName == null) {
			return false;
		}
		return blocksByName.containsKey(blockName.trim());
	}

	public boolean containsFeedback(FeedbackKey key) {
		return blockByFeedback.containsKey(key);
	}

	public Collection<BlockRuntimeState> getAllBlocks() {
		return Collections.unmodifiableCollection(blocksByName.values());
	}

	/**
	 * Returns a copy, so it does not change when more blocks are registered later.
	 */
	public Set<FeedbackKey> getAllKnownFeedbacks() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(blockByFeedback.keySet()));
	}

	/**
	 * Verwerkt een feedback-change en werkt het bijbehorende blockbeeld bij.
	 *
	 * @return true als de occupied-status van dat block wijzigt
	 */
	public boolean onFeedbackChanged(FeedbackKey key, boolean active) {
		final BlockRuntimeState block = blockByFeedback.get(key);
		if (block == null) {
			return false;
		}

		return block.updateFeedback(key, active);
	}

	/**
	 * Builds a fresh list in registration order on every call; getFreeBlocks and both count
	 * methods use the same scan, so for one state a block is never both occupied and free.
	 */
	public List<BlockRuntimeState> getOccupiedBlocks() {
		final List<BlockRuntimeState> occupied = new ArrayList<>();

		for (BlockRuntimeState block : blocksByName.values()) {
			if (block.isOccupied()) {
				occupied.add(block);
			}
		}

		return occupied;
	}

	public List<BlockRuntimeState> getFreeBlocks() {
		final List<BlockRuntimeState> free = new ArrayList<>();

		for (BlockRuntimeState block : blocksByName.values()) {
			if (!block.isOccupied()) {
				free.add(block);
			}
		}

		return free;
	}

	public int countOccupiedBlocks() {
		int count = 0;

		for (BlockRuntimeState block : blocksByName.values()) {
			if (block.isOccupied()) {
				count++;
			}
		}

		return count;
	}

	public int countFreeBlocks() {
		int count = 0;

		for (BlockRuntimeState block : blocksByName.values()) {
			if (!block.isOccupied()) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Verwijdert alle live runtime-bezetting zonder de geladen layout zelf te wissen.
	 */
	public void clearAllLiveState() {
		for (BlockRuntimeState block : blocksByName.values()) {
			block.clearLiveState();
		}
	}

	public int size() {
		return blocksByName.size();
	}

	private String normalizeBlockName(String name) {
		if (name == null) {
			return null;
		}

		final String trimmed = name.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	@Override
	public String toString() {
		return "LayoutRuntime{" + "blocks=" + blocksByName.size() + ", feedbackMappings=" + blockByFeedback.size() + '}';
	}
}
