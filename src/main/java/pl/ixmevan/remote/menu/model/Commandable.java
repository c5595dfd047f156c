/*
 * Implemented by controls that take Commands groups, stored by each group's action.
 */
package pl.ixmevan.remote.menu.model;

public interface Commandable {
    void setCommands(Commands commands);
}
