// Platform stand-in: a database route (one database here).
package kd.bos.db;

public class DBRoute {
    private final String name;

    public DBRoute(String name) {
        this.name = name;
    }

    public String getRouteKey() {
        return name;
    }
}
