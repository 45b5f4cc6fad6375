package utils;

/**
 * Stand-in for the course library utils:  the types of domain operations.
 */
public enum OptType {
	Constructor, Observer, Mutator, Default, Other, MutatorAdd, MutatorRemove,
	ObserverContains, ObserverSize, ObserverIterator
}
