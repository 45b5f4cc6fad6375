/*
 * Feedback item whose getType always reports Warning.
 */
package vn.edu.dramenix.tools.feedback;

public class FeedbackWarning extends Feedback {
	public FeedbackWarning(String content) {
		super(content);
	}
	@Override
	public FeedbackType getType() {
		return FeedbackType.Warning;
	}
}
