package com.dalretra.android.event;

/**
 * An event handed to an EventListener.
 */
public class Event {
}
