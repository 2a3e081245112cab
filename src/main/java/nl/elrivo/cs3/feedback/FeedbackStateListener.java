/*
 * Called by FeedbackStateManager only for updates whose changed() is true.
 */
package nl.elrivo.cs3.feedback;

public interface FeedbackStateListener
{
    void onFeedbackStateChange(FeedbackStateChange change);
}
