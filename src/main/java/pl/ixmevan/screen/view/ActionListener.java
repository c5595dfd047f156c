/*
 * Callback interface with three actions: break, hit and make.
 */
package pl.ixmevan.screen.view;

public interface ActionListener {

    void actionBreak();
    void actionHit();
    void actionMake();

}
