/*
 * Declares an empty Student class with no fields, constructors or methods.
 */
package lab2_s1;

public class Student {
}
