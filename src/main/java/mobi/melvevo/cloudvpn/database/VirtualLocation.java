package mobi.melvevo.cloudvpn.database;

/**
 * Where a country sits on the map: which background_wm_N picture, and x and y on its 800 by 400 grid.
 */
public class VirtualLocation {
    private final int mapIndex;
    private final int x;
    private final int y;

    public VirtualLocation(int mapIndex, int x, int y) {
        this.mapIndex = mapIndex;
        this.x = x;
        this.y = y;
    }

    public int getMapIndex() {
        return mapIndex;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
