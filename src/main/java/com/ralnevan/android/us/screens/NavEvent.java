/*
 * Carries one navigation notification in three public fields: one of eight pop, push, reshow or
 * hide stages, a target screen and a controller.
 */
package com.ralnevan.android.us.screens;

public final class NavEvent {
    public NavEventTypes type;
    public ContainerScreen target;
    public NavController detail;

    public enum NavEventTypes {
        WILL_POP, DID_POP, WILL_PUSH, DID_PUSH, WILL_RESHOW, DID_RESHOW, WILL_HIDE, DID_HIDE
    }

    public NavEvent(NavEventTypes type, ContainerScreen target, NavController detail) {
        this.type = type;
        this.target = target;
        this.detail = detail;
    }
}
