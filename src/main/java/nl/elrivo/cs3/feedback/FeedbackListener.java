/*
 * Callback for raw FeedbackEvent objects; unlike FeedbackStateListener, it receives no earlier
 * state.
 */
package nl.elrivo.cs3.feedback;

public interface FeedbackListener
{
    void onFeedback(FeedbackEvent event);
}
