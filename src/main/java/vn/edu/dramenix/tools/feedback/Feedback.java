package vn.edu.dramenix.tools.feedback;

/**
 * A finding of a rule on a unit: its content and its type.
 */
public abstract class Feedback {
	private String content;

	public Feedback(String content) {
		this.content = content;
	}

	public abstract FeedbackType getType();

	@Override
	public String toString() {
		// Prints the type's name, then the content, e.g. "Error: no constructor".
		return (new StringBuilder()).append(getType()).append(": ").append(content).toString();
	}
}
