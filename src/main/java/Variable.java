/**
 * A script variable. var.s and the script command '7' create them; '8' and setVariable change
 * them.
 */
public final class Variable
{
    public String name;
    public int value;
}
