/*
 * Base for callbacks tied to one request payload; subclasses must handle responses and errors,
 * while cancellation defaults to doing nothing.
 */
package com.renralin.localmqtt;

public abstract class AbstractInnerRequestObserver {


    protected Payload mqttRequest;

    public AbstractInnerRequestObserver(Payload mqttRequest) {
        this.mqttRequest = mqttRequest;
    }





    public abstract void onResponse(Payload response);


    public abstract void onError(Payload error);


    public void onCancel(){

    }

}
