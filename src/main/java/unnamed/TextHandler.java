package unnamed;

/**
 * Callback contract with one method for text and one for a short value.
 */
public interface TextHandler
{

    public void handleText(String parm1);

    public void handleShort(short parm1);
}
