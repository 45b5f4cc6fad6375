/*
 * Declares an empty Student class with no fields, constructors or methods.
 */
package labx;

public class Student {
}
