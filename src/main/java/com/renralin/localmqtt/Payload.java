package com.renralin.localmqtt;

/**
 * A request, response or error payload handed to an {@link AbstractInnerRequestObserver}.
 */
public class Payload {
}
