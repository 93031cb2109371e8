// Stand-in for the Paper server.
package org.bukkit;

public class Location {

    /**
     * No world, yaw or pitch, unlike Bukkit.
     */
    private final double x, y, z;

    public Location(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distanceSquared(Location o) {
        return (x - o.x) * (x - o.x) + (y - o.y) * (y - o.y) + (z - o.z) * (z - o.z);
    }

    @Override
    public Location clone() {
        return new Location(x, y, z);
    }
}
