package com.talrivio.talrivio.common.widget.dependence;

import com.facebook.rebound.BaseSpringSystem;

/**
 * Receives integration callbacks of a spring system.
 */
public interface SpringSystemListener {

    /**
     * Called before the springs are integrated.
     *
     * @param springSystem the spring system
     */
    void onBeforeIntegrate(BaseSpringSystem springSystem);

    /**
     * Called after the springs are integrated.
     *
     * @param springSystem the spring system
     */
    void onAfterIntegrate(BaseSpringSystem springSystem);
}
