/*
* Logic for setting data storage 
*/
public final class Setting {
    /**
     * Plain fields with no checks on their values.
     */
    public int count;

    public byte kind;

    public String label;
}
