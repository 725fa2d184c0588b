/**
 * Plain holder for a level: an index, a header, four short grids, extra data and a visible flag.
 */
public final class LevelData
{
    public int index;
    public short[] header;
    public short[][] layerA;
    public short[][] layerB;
    public short[][] layerC;
    public short[][] layerD;
    public short[] extra;
    public boolean visible;
}
