package val_1;

/** An interface: the class rules pass it by. */
public interface Shape {
}
