package org.zaldalor.unet.scheduler;

import org.zaldalor.fjage.param.Parameter;
import org.zaldalor.unet.ParamSchema;

/**
 * External wake-up source parameters.
 * These parameters specify the set of external wake-up sources active in PHY sleep mode.
 *
 * @noindex
 */
public enum ExternalWakeupSource implements Parameter {
    /**
     * Each constant is a boolean parameter; together they pick the sources that can wake PHY from
     * sleep.
     */
    @ParamSchema(type="boolean")
    wakeOnEth,
    @ParamSchema(type="boolean")
    wakeOnRS232,
    @ParamSchema(type="boolean")
    wakeOnGPIO,
    @ParamSchema(type="boolean")
    wakeOnAcoustic;
}
