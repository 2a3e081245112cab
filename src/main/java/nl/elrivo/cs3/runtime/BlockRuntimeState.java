/*
 * Tracks the live occupancy of one block: its feedback keys are fixed at construction, and the
 * block counts as occupied while at least one of them is active. updateFeedback ignores keys the
 * block does not own and reports only changes between free and occupied, while clearLiveState
 * resets the block to free and leaves the configured keys untouched.
 */
package nl.elrivo.cs3.runtime;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import nl.elrivo.cs3.domain.BlockDefinition;
import nl.elrivo.cs3.feedback.FeedbackKey;

public class BlockRuntimeState {

	private final BlockDefinition definition;
	/**
	 * Holds an unmodifiable copy in definition order, so later changes to the definition's
	 * collection do not reach it; a null collection becomes an empty set.
	 */
	private final Set<FeedbackKey> configuredFeedbacks;
	/**
	 * Always a subset of configuredFeedbacks, because updateFeedback checks membership before
	 * adding a key.
	 */
	private final Set<FeedbackKey> activeFeedbacks = new LinkedHashSet<>();

	private boolean occupied;

	public BlockRuntimeState(BlockDefinition definition) {
		this.definition = Objects.requireNonNull(definition, "definition must not be null");

		if (definition.getFeedbackAddresses() == null) {
			this.configuredFeedbacks = Collections.emptySet();
		} else {
			this.configuredFeedbacks = Collections
					.unmodifiableSet(new LinkedHashSet<>(definition.getFeedbackAddresses()));
		}

		this.occupied = false;
	}

	public BlockDefinition getDefinition() {
		return definition;
	}

	public String getBlockId() {
		return definition.getId();
	}

	public String getBlockName() {
		return definition.getName();
	}

	public Set<FeedbackKey> getConfiguredFeedbacks() {
		return configuredFeedbacks;
	}

	/**
	 * Returns a read-only view rather than a copy, so a reference kept by a caller shows later
	 * updates.
	 */
	public Set<FeedbackKey> getActiveFeedbacks() {
		return Collections.unmodifiableSet(activeFeedbacks);
	}

	public boolean isOccupied() {
		return occupied;
	}

	public boolean hasFeedbacks() {
		return !configuredFeedbacks.isEmpty();
	}

	public boolean containsFeedback(FeedbackKey key) {
		return configuredFeedbacks.contains(key);
	}

	/**
	 * Werkt de live-status van dit block bij.
	 *
	 * Belangrijk:
	 * - alleen bekende block-feedbacks worden geaccepteerd
	 * - actieve feedbacks betekenen 'block is bezet'
	 *
	 * @return true als de occupied-status van het block wijzigt
	 */
	public boolean updateFeedback(FeedbackKey key, boolean active) {
		if (!configuredFeedbacks.contains(key)) {
			return false;
		}

		final boolean oldOccupied = occupied;

		if (active) {
			activeFeedbacks.add(key);
		} else {
			activeFeedbacks.remove(key);
		}

		// Example with keys A and B: A on returns true, B on returns false, A off returns false
		// because B is still active, and B off returns true.
		occupied = !activeFeedbacks.isEmpty();

		return oldOccupied != occupied;
	}

	/**
	 * Verwijdert alle runtime feedback-status, zonder configuratie aan te passen.
	 */
	public void clearLiveState() {
		activeFeedbacks.clear();
		occupied = false;
	}

	public String describe() {
		return "Block[" + getBlockName() + "] occupied=" + occupied + " activeFeedbacks=" + activeFeedbacks;
	}

	@Override
	public String toString() {
		return "BlockRuntimeState{" + "blockId='" + getBlockId() + '\'' + ", blockName='" + getBlockName() + '\''
				+ ", occupied=" + occupied + ", activeFeedbacks=" + activeFeedbacks + '}';
	}

}
