/*
 * Names which card values an UpdateCardCommand applies; CommentText is the only one.
 */
package seeme.brainstorming.command;

public enum CardProperty {
	CommentText
}
