/*
 * Feedback item whose getType always reports Error.
 */
package vn.edu.dramenix.tools.feedback;

public class FeedbackError extends Feedback {
	public FeedbackError(String content) {
		super(content);
	}
	@Override
	public FeedbackType getType() {
		return FeedbackType.Error;
	}
}
