/*
 * Holds the single AppState, created when this class is first loaded.
 */
package com.daltavia.sprite.state;

final class AppStateHolder 
{
    /**
     * LazyHolder
     */
    static AppState instance = new AppState((byte) 0);
}
