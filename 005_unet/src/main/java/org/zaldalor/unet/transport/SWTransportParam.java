package org.zaldalor.unet.transport;

import com.google.gson.annotations.JsonAdapter;

import org.zaldalor.unet.JsonTypeAdapter;
import org.zaldalor.unet.Parameter;

/*
 * Parameters for the stop and wait transport protocol
 */
@JsonAdapter(JsonTypeAdapter.class)
public enum SWTransportParam implements Parameter {
	
	/**
	 * Maximum retries
	 */
	maxRetries,

	/**
	 * Timeout
	 */
	timeout,

	/**
	 * Link parameter
	 */
	link,

	/**
	 * Progress reporting
	 */
	reportProgress,
}
