package utils;

/**
 * Stand-in for the course library utils:  the order of a sorted collection.
 */
public enum SortOrder {
	Asc, Desc
}
