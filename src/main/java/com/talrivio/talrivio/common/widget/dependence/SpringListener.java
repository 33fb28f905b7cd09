package com.talrivio.talrivio.common.widget.dependence;

import com.facebook.rebound.Spring;

/**
 * Receives state changes of a spring.
 */
public interface SpringListener {

    /**
     * The spring is updated.
     *
     * @param spring the spring
     */
    void onSpringUpdate(Spring spring);

    /**
     * The spring is activated.
     *
     * @param spring the spring
     */
    void onSpringActivate(Spring spring);

    /**
     * The spring has come to rest.
     *
     * @param spring the spring
     */
    void onSpringAtRest(Spring spring);

    /**
     * The spring's EndValue property has been changed.
     *
     * @param spring the spring
     */
    void onSpringEndStateChange(Spring spring);
}
