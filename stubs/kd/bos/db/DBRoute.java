// Platform stand-in: a database route (one database here).
package kd.bos.db;

public class DBRoute {
    public DBRoute(String name) {
    }
}
