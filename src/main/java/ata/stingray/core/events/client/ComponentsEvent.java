package ata.stingray.core.events.client;

import android.util.SparseArray;

import ata.stingray.core.resources.UserPartComponent;

/**
 * An event that contains a list of the current user's components
 */
public class ComponentsEvent {

    public SparseArray<UserPartComponent> components;

    /**
     * Keeps the caller's SparseArray by reference, so later edits show through.
     */
    public ComponentsEvent(SparseArray<UserPartComponent> components) {
        this.components = components;
    }
}
