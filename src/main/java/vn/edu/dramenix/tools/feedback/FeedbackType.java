/*
 * The two kinds a feedback can be, printed before its content.
 */
package vn.edu.dramenix.tools.feedback;

public enum FeedbackType {
	Error, Warning
}
