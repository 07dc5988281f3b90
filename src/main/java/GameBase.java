/**
 * Declares an empty class with no fields, constructors or methods.
 */
public class GameBase
{
}
